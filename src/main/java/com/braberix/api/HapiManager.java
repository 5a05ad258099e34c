/*
 * Forwards the public Hapi calls to one ConnectionManager. Handler registration goes to the
 * EventHandler singleton and connection calls go straight to the manager. Each payment or command
 * call builds a parameter map and passes it, with a frame code, through send. useDevice records
 * the device that send, disconnect() and setParameter fall back on, so until it is called send
 * returns false without contacting the manager. The log level is static, shared by every instance,
 * and read by Logger before each message.
 */
package com.braberix.api;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/** The API: turns the app's requests into frames for the device in use. */
public final class HapiManager implements Hapi {

    /**
     * Public, static and mutable, so a change applies process-wide to every HapiManager and to
     * every reader of these fields.
     */
    public static final class Settings {
        /** sendToDevice tries this many times, 300 ms apart, which covers the init chain after a connect. */
        public static int SendToDeviceMaxAttempts = 10;
        public static boolean AutomaticReconnection = true;
        /** When false a pending result is announced (pendingTransactionResult) and fetched on request. */
        public static boolean autoRecoverTransactionResult = false;
    }

    /**
     * Volatile so a level set by setLogLevel on one thread is seen by Logger on others; starting
     * at Info means Full and Debug messages are dropped until the level is raised.
     */
    private static volatile LogLevel logLevel = LogLevel.Info;

    private final ConnectionManager manager;
    /**
     * Set by the last useDevice call even when its connect failed; null until then.
     */
    private Device device;

    HapiManager(ConnectionManager manager) {
        this.manager = manager;
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /** Whether the card reader said at initialisation that a transaction result waits to be fetched. */
    public static boolean isTransactionResultPending(Device device) {
        // Reads the AndroidConnectionManager singleton, not this instance's manager, so it works
        // as a static call; false when nothing is active, the active link is not an EftConnection,
        // or it belongs to another device id.
        Connection connection = AndroidConnectionManager.getInstance().activeConnection;
        return connection instanceof EftConnection && connection.getDevice().getId().equals(device.getId())
                && ((EftConnection) connection).getLogic().isTransactionResultPending();
    }

    @Override
    public Hapi defaultSharedSecret(String sharedSecret) {
        manager.defaultSharedSecret(sharedSecret);
        // Returns this so calls can be chained.
        return this;
    }

    @Override
    public void addRequiredEventHandler(Events.Required handler) {
        EventHandler.getInstance().addRequiredEventHandler(handler);
    }

    @Override
    public void addStatusNotificationEventHandler(Events.Status handler) {
        EventHandler.getInstance().addStatusNotificationEventHandler(handler);
    }

    @Override
    public void addPendingResultsEventHandler(Events.PendingResults handler) {
        EventHandler.getInstance().addPendingResultsEventHandler(handler);
    }

    @Override
    public void addLogEventHandler(Events.Log handler) {
        EventHandler.getInstance().addLogEventHandler(handler);
    }

    @Override
    public boolean useDevice(Device device) {
        // Stored before connecting, so later sends target this device even when connect returns
        // false.
        this.device = device;
        return manager.connect(device);
    }

    @Override
    public void listDevices(ConnectionMethod connectionMethod) {
        manager.listDevicesAsync(connectionMethod);
    }

    @Override
    public boolean disconnect() {
        // Falls back to the manager's default device when useDevice was never called; with neither
        // there is nothing to close and the call reports true.
        Device current = device != null ? device : manager.getDefaultDevice();
        return current == null || manager.disconnect(current);
    }

    @Override
    public boolean disconnect(Device device) {
        return manager.disconnect(device);
    }

    @Override
    public ConnectionStatus getConnectionStatus() {
        Connection connection = manager.activeConnection;
        // No active connection reads as Disconnected rather than null.
        return connection != null ? connection.getConnectionStatus() : ConnectionStatus.Disconnected;
    }

    @Override
    public boolean sale(BigInteger amount, Currency currency) {
        return send(Frame.Code.SaleRequest, transaction(amount, currency, null));
    }

    @Override
    public boolean refund(BigInteger amount, Currency currency) {
        return send(Frame.Code.RefundRequest, transaction(amount, currency, null));
    }

    @Override
    public boolean saleReversal(BigInteger amount, Currency currency, String originalTransactionId) {
        return send(Frame.Code.SaleReversalRequest, transaction(amount, currency, originalTransactionId));
    }

    @Override
    public boolean refundReversal(BigInteger amount, Currency currency, String originalTransactionId) {
        return send(Frame.Code.RefundReversalRequest, transaction(amount, currency, originalTransactionId));
    }

    @Override
    public boolean signatureResult(boolean accepted) {
        return send(Frame.Code.SignatureRequiredResponse, Util.simpleDataMap(accepted));
    }

    @Override
    public boolean getPendingTransaction() {
        // An empty map here, whereas getDeviceLogs and update pass null.
        return send(Frame.Code.RecoverLostTransactionRequest, new HashMap<String, Object>());
    }

    @Override
    public boolean getDeviceLogs() {
        return send(Frame.Code.GetLogInfoRequest, null);
    }

    /** Has the card reader fetch its financial parameters; the answer ends like a transaction. */
    @Override
    public boolean update() {
        return send(Frame.Code.FinancialInitialisationRequest, null);
    }

    /** Sends a CommandRequest &lt;setParameterRequest&gt;&lt;Name&gt;value&lt;/Name&gt;&lt;/setParameterRequest&gt;. */
    @Override
    public boolean setParameter(DeviceParameter parameter, String value, Device device) {
        Map<String, Object> xml = new HashMap<>();
        xml.put(parameter.name(), value);
        // An explicit device wins over the one from useDevice; unlike send, this also requires
        // Connected, so it returns false while the link is still Initializing.
        Device target = device != null ? device : this.device;
        return getConnectionStatus() == ConnectionStatus.Connected && target != null && manager.sendToDevice(target, Frame.Code.CommandRequest, Util.simpleDataMap(Parser.mapToXML("setParameterRequest", xml)));
    }

    /** Sets the level of this client's log and, when a device is connected, of the card reader's. */
    @Override
    public boolean setLogLevel(LogLevel level) {
        // The local level changes even if the device update fails; when not connected the call
        // returns true and the reader keeps its old level until this is called again while
        // connected.
        logLevel = level;
        return getConnectionStatus() != ConnectionStatus.Connected || send(Frame.Code.SetLogLevelRequest, Util.simpleDataMap(level.getLevel()));
    }

    private boolean send(Frame.Code code, Map<String, Object> parameters) {
        // False without contacting the manager when no device has been chosen.
        return device != null && manager.sendToDevice(device, code, parameters);
    }

    private static Map<String, Object> transaction(BigInteger amount, Currency currency, String originalTransactionId) {
        Map<String, Object> map = new HashMap<>();
        map.put(ParsingRule.CURRENCY_CODE.getName(), currency.getSendableCurrencyCode());
        // The amount goes as plain decimal digits, e.g. 1234 becomes "1234".
        map.put(ParsingRule.TRANS_AMOUNT.getName(), amount.toString());
        // The entry is put even when the id is null, as sale and refund pass.
        map.put(ParsingRule.ORIG_TRANS_ID.getName(), originalTransactionId);
        return map;
    }
}
