/*
 * The entry point of the API: set the shared secret, register handlers, pick a device, then run
 * transactions and maintenance calls. Most calls return a boolean at once, and their outcomes
 * arrive later through the Events handlers.
 */
package com.braberix.api;

import java.math.BigInteger;

/** What the app asks of the card reader. Results come back through the Events handlers. */
public interface Hapi {
    /**
     * Returns a Hapi, so the call can be chained.
     */
    Hapi defaultSharedSecret(String sharedSecret);

    void addRequiredEventHandler(Events.Required handler);

    void addStatusNotificationEventHandler(Events.Status handler);

    void addPendingResultsEventHandler(Events.PendingResults handler);

    void addLogEventHandler(Events.Log handler);

    boolean useDevice(Device device);

    void listDevices(ConnectionMethod connectionMethod);

    boolean disconnect();

    boolean disconnect(Device device);

    ConnectionStatus getConnectionStatus();

    boolean sale(BigInteger amount, Currency currency);

    boolean refund(BigInteger amount, Currency currency);

    /**
     * The reversals also take the id of the transaction they undo.
     */
    boolean saleReversal(BigInteger amount, Currency currency, String originalTransactionId);

    boolean refundReversal(BigInteger amount, Currency currency, String originalTransactionId);

    boolean signatureResult(boolean accepted);

    boolean getPendingTransaction();

    boolean getDeviceLogs();

    boolean update();

    boolean setParameter(DeviceParameter parameter, String value, Device device);

    boolean setLogLevel(LogLevel logLevel);
}
