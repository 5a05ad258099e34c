/*
 * Connects a WebView page to a card-payment terminal SDK: page script calls the methods marked
 * @JavascriptInterface, and results come back later through the SDK's event handlers, which turn
 * them into JavaScript calls via sendReply. initApi must run first, through initDevice or
 * listDevices, because it creates the SDK interface and the BraberixDevice and BraberixLog helpers
 * that most other methods use. Three fields link the call that starts a transaction to the later
 * signatureRequired and endOfTransaction events: the reply callback name, the signature flag and
 * the merchant receipt. The flag and receipt are reset at the start and end of each transaction.
 */
package com.quaberel.xwalk.modules.braberix;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.braberix.api.Balance;
import com.braberix.api.ConnectionStatus;
import com.braberix.api.Currency;
import com.braberix.api.Device;
import com.braberix.api.DeviceStatus;
import com.braberix.api.Events;
import com.braberix.api.FinancialStatus;
import com.braberix.api.Hapi;
import com.braberix.api.HapiFactory;
import com.braberix.api.SignatureRequest;
import com.braberix.api.StatusInfo;
import com.braberix.api.TransactionResult;
import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.modules.Utils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

/**
 * Registers itself as the SDK's handler for required, status and pending-results events, so
 * terminal events arrive in the overridden methods below on this same object.
 */
public class Braberix implements Events.Required, Events.Status, Events.PendingResults
{

    private Context context;
    /**
     * Null until initApi runs. The public methods reach it directly or through the helpers built
     * alongside it.
     */
    private Hapi api;
    private BraberixLog braberixLog;
    private Device device;
    private BraberixDevice braberixDevice;
    /**
     * Set by signatureRequired and copied into the final reply by endOfTransaction. It is cleared
     * by initApi, by startTransaction and after each final reply.
     */
    public boolean signatureRequired = false;
    /**
     * A receipt stored here from a signature request takes priority over the one in the
     * transaction result when endOfTransaction builds its reply.
     */
    public String merchantReceipt = null;
    /**
     * Name of the page function that receives transaction replies. Each startTransaction or
     * getPendingTransaction call overwrites it, so asynchronous events reply to the most recent
     * caller.
     */
    public String jsReplyCallback;
    /**
     * Whitelist checked by startTransaction. Each entry has its own SDK call in the branch chain
     * at the end of that method.
     */
    private final String[] transactionTypes = {
        "sale",
        "saleReversal",
        "refund",
        "refundReversal"
    };

    public Braberix( Context context )
    {
        this.context = context;
    }

    /**
     * Runs only once. A second call returns early and ignores its shared key, so the key passed on
     * the first call stays in effect for the life of this object.
     */
    private void initApi( String defaultSharedKey )
    {
        Log.d( "MO", "Braberix::initApi() - Start" );
        if( api != null )
        {
            Log.d( "MO", "Braberix::initApi() - api already initiated" );
            return;
        }

        Log.d( "MO", "Braberix::initApi() - initiating" );

        // The async interface reports its events to this object, and defaultSharedSecret applies
        // the key passed from the page before any device is used.
        api = HapiFactory.getAsyncInterface( this, context ).defaultSharedSecret( defaultSharedKey );
        // BraberixDevice registers itself for status events in its constructor, so both objects
        // receive connectionStatusChanged.
        braberixDevice = new BraberixDevice( api, context, this );

        braberixLog = new BraberixLog( api, context, this );
        api.addStatusNotificationEventHandler( this );
        api.addRequiredEventHandler( this );
        api.addPendingResultsEventHandler( this );
        // A fresh API starts with no leftover signature state from an earlier session.
        signatureRequired = false;
        merchantReceipt = null;
    }

    @JavascriptInterface
    public void initDevice( String name, String address, String sdk, String callback ) throws Exception
    {
        // initApi has to come first because braberixDevice exists only after it. device becomes
        // null when name or address fail validation, and connection readiness is reported to
        // callback later by the helper.
        initApi( sdk );
        device = braberixDevice.useDevice( name, address, callback );
    }

    @JavascriptInterface
    public boolean updateDevice() throws Exception
    {
        // Valid only after initDevice or listDevices, since braberixDevice is created by initApi.
        return braberixDevice.updateDevice();
    }

    @JavascriptInterface
    public void useSimulator()
    {
        // Replaces any chosen terminal with the SDK simulator, which lets startTransaction pass
        // its device check. Needs initApi to have run.
        device = braberixDevice.useSimulator();
    }

    @JavascriptInterface
    public void listDevices( String defaultSharedKey, String deviceFoundCallback )
    {

        // Discovery results do not come back from this call. They arrive later in
        // deviceDiscoveryFinished, which replies to deviceFoundCallback.
        initApi( defaultSharedKey );
        braberixDevice.listDevices( deviceFoundCallback );
    }

    @JavascriptInterface
    public boolean disconnect() throws Exception
    {
        return braberixDevice.disconnect();
    }

    @JavascriptInterface
    public boolean isConnected() throws Exception
    {
        // Before initApi there is no helper to ask, so this reports false instead of delegating.
        if( braberixDevice == null )
        {
            return false;
        }
        return braberixDevice.isConnected();
    }

    @JavascriptInterface
    public String isTransactionResultPending()
    {
        // Returns JSON text with one of three _status values. NOT_INIT means initApi has not run,
        // NOT_CONNECTED means no device was chosen, and success carries the boolean, e.g.
        // {"_status":"success","pending":true}.
        if( api == null || braberixDevice == null )
        {
            return "{\"_status\":\"NOT_INIT\"}";
        }

        Boolean pending = braberixDevice.isTransactionResultPending();
        if( pending == null )
        {
            return "{\"_status\":\"NOT_CONNECTED\"}";
        }

        Log.d( "MO", "isTransactionResultPending: " + pending );

        return "{\"_status\":\"success\",\"pending\":" + pending + "}";
    }

    @JavascriptInterface
    public boolean setLogLevel( int level )
    {
        // braberixLog is built in initApi, so log settings can be changed only after
        // initialisation.
        return braberixLog.setLogLevel( level );
    }

    @JavascriptInterface
    public void setLogJsCallback( String jsCallback )
    {
        braberixLog.setLogJsCallback( jsCallback );
    }

    // RECEIVED LISTENER holder for device search list
    @Override
    public void deviceDiscoveryFinished( List<Device> devices )
    {
        // Forwards the SDK's discovery list to the helper, which turns it into a name and address
        // list for the page.
        braberixDevice.deviceDiscoveryFinished( devices );
    }

    // LOGS
    @Override
    public void currentTransactionStatus( StatusInfo status, Device device )
    {
        Log.d( "MO", "Braberix::currentTransactionStatus(): " + status );
        // Collects the progress message, status and cancel flag into a map that braberixLog.logIt
        // passes on.
        Map<String, Object> log = new HashMap<>();
        log.put( "device", device.toString() );
        log.put( "message", status.getMessage() );
        log.put( "status", status.getStatus() );
        log.put( "isCancelAllowed", status.isCancelAllowed() );
        log.put( "event", "currentTransactionStatus" );

        braberixLog.logIt( log );
    }

    @Override
    public void connectionStatusChanged( ConnectionStatus status, Device device )
    {
        // Only logs. The readiness reply to the page is sent by BraberixDevice, which is
        // registered for the same event.
        Log.d( "MO", "Braberix::connectionStatusChanged()2: " + status.name() );
    }

    @Override
    public void pendingTransactionResult( Device device )
    {
        Log.d( "MO", "Braberix::pendingTransactionResult(): " + device );
    }

    @Override
    public void transactionResultReady( TransactionResult transactionResult, Device device )
    {
        Log.d( "MO", "Braberix::transactionResultReady(): " + transactionResult );
        // A result delivered through this event gets the same logging and reply as a finished
        // transaction.
        endOfTransaction( transactionResult, device );
    }

    @JavascriptInterface
    public boolean getPendingTransaction( String jsReplyCallback, String jsLogCallback )
    {
        // The callback is stored before the SDK is asked, so an asynchronous result arriving
        // afterwards goes to this caller. api must already exist.
        this.jsReplyCallback = jsReplyCallback;
        if( jsLogCallback != null )
        {
            setLogJsCallback( jsLogCallback );
        }
        return api.getPendingTransaction();
    }

    @JavascriptInterface
    public boolean startTransaction(
    String transactionType,
    String amount,
    String originalTransactionID,
    String jsReplyCallback,
    String jsLogCallback
    ) throws Exception
    {
        Log.d( "MO", "Braberix::startTransaction() - Start" );
        Log.d( "MO", "Braberix::startTransaction(): " + transactionType + ", " + amount + ", "
        + originalTransactionID + ", " + jsReplyCallback + ", " + jsLogCallback );
        // This clears the flag and the receipt left by an earlier transaction that never reached
        // endOfTransaction.
        signatureRequired = false;
        merchantReceipt = null;

        // Each failed check adds its own key, so one reply lists every invalid argument at once.
        Map<String, Object> validationErrors = new HashMap<>();
        this.jsReplyCallback = jsReplyCallback;
        // Without an API nothing else can be checked. This reply has an "error" key instead of the
        // per-field keys.
        if( api == null )
        {
            Log.d( "MO", "Braberix::pay() - NO API" );
            validationErrors.put(
            "error",
            "NO API - (did you init device first?)"
            );
            validationErrors.put(
            "input",
            transactionType + ",  " + amount + ", " + originalTransactionID + ", " + jsReplyCallback + ", " + jsLogCallback
            );
            sendReply( jsReplyCallback, validationErrors, null );
            return false;
        }

        // Only the four listed names pass. For example, "Sale" or "void" adds
        // error_transactionType.
        if( transactionType == null || !Arrays.asList( transactionTypes ).contains( transactionType ) )
        {
            validationErrors.put(
            "error_transactionType",
            "INVALID_TRANSACTION_TYPE " + transactionType
            );
        }

        // Together with the isEmpty check, this accepts only one or more ASCII digits. For
        // example, "1250" passes, while "12.50", "-5" and "" fail, which keeps the BigInteger
        // parse below from throwing.
        if( amount == null || amount.isEmpty() || !(amount.matches( "^\\d*$" )) )
        {
            validationErrors.put(
            "error_amount",
            "INVALID_AMOUNT " + amount
            );
        }

        // Reversals need the ID of the transaction they undo. For example, ("saleReversal",
        // "1000", "") adds error_originalTransactionID, while "sale" with an empty ID passes.
        if( transactionType != null
        && (transactionType.equals( "saleReversal" ) || transactionType.equals( "refundReversal" ))
        && (originalTransactionID == null || originalTransactionID.isEmpty()) )
        {
            validationErrors.put(
            "error_originalTransactionID",
            "INVALID_ORIGINALTRANSACTIONID " + originalTransactionID
            );
        }

        if( jsReplyCallback == null || jsReplyCallback.isEmpty() )
        {
            validationErrors.put(
            "error_jsReplyCallback",
            "INVALID_JSREPLYCALLBACK " + jsReplyCallback
            );
        }

        // The reply goes to jsReplyCallback even when that argument was itself reported as
        // invalid.
        if( !validationErrors.isEmpty() )
        {
            Log.d( "MO", "Braberix::pay() - INVALID INPUT" );
            validationErrors.put(
            "input",
            transactionType + ", " + amount + ", " + originalTransactionID + ", " + jsReplyCallback + ", " + jsLogCallback
            );
            sendReply( jsReplyCallback, validationErrors, null );
            return false;
        }

        // The log callback is switched only after the input has passed validation.
        if( jsLogCallback != null )
        {
            setLogJsCallback( jsLogCallback );
        }

        // This is checked after validation, so a bad request reports field errors rather than a
        // missing device.
        if( device == null )
        {
            Log.d( "MO", "Braberix::pay() - NO DEVICE" );
            validationErrors.put( "error", "NO DEVICE - (did you pass deviceName and deviceAddress?)" );
            validationErrors.put(
            "input",
            transactionType + ", " + amount + ", " + originalTransactionID + ", " + jsReplyCallback + ", " + jsLogCallback
            );

            sendReply( jsReplyCallback, validationErrors, null );
            return false;
        }

        // Currency is fixed to HRK for every type. The boolean is the SDK's answer to the request,
        // and the transaction outcome arrives later in endOfTransaction.
        if( transactionType.equals( "sale" ) )
        {
            return api.sale( new BigInteger( amount ), Currency.HRK );
        }
        else if( transactionType.equals( "refund" ) )
        {
            return api.refund( new BigInteger( amount ), Currency.HRK );
        }
        else if( transactionType.equals( "saleReversal" ) )
        {
            return api.saleReversal( new BigInteger( amount ), Currency.HRK, originalTransactionID );
        }
        else if( transactionType.equals( "refundReversal" ) )
        {
            return api.refundReversal( new BigInteger( amount ), Currency.HRK, originalTransactionID );
        }

        // This is reached only if a type is added to transactionTypes without a matching branch
        // here.
        return true;
    }

    @Override
    public void signatureRequired( SignatureRequest signatureRequest, Device device )
    {
        Log.d( "MO", "Braberix::signatureRequired() - Start" );
        // Accepts the signature immediately without asking the page, then records that a signature
        // was involved for the final reply.
        api.signatureResult( true );
        signatureRequired = true;
        merchantReceipt = null;

        Map<String, Object> log = new HashMap<>();
        log.put( "signatureRequest", signatureRequest.getTimeout() );
        log.put( "device", device.toString() );
        log.put( "event", "signatureRequired" );
        braberixLog.logIt( log );
        
        // The receipt from the signature request is kept so that endOfTransaction reports it
        // instead of the result's own receipt.
        merchantReceipt = signatureRequest.getMerchantReceipt();

        Map<String, Object> ret = new HashMap<>();
        ret.put( "merchantReceipt", merchantReceipt );
        ret.put( "signatureRequired", true );

        // This intermediate reply carries _status "progress". The final reply from
        // endOfTransaction has no _status, which lets the page tell them apart.
        sendReply( jsReplyCallback, ret, "progress" );
    }

    @Override
    public void endOfTransaction( TransactionResult transactionResult, Device device )
    {
        // Writes every result, currency, device status, balance and device field to logcat,
        // gathers the same values into a _log map, and then sends one final reply to
        // jsReplyCallback.
        Log.d( "MO", "Braberix::endOfTransaction() - Start" );

        Log.d( "MO", "Braberix::endOfTransaction() - transactionResult: " );
        
        Log.d( "MO", "getStatusMessage: " + transactionResult.getStatusMessage() );
        Log.d( "MO", "getRequestedAmount: " + transactionResult.getRequestedAmount() );
        Log.d( "MO", "getGratuityAmount: " + transactionResult.getGratuityAmount() );
        Log.d( "MO", "getGratuityPercentage: " + transactionResult.getGratuityPercentage() );
        Log.d( "MO", "getTotalAmount: " + transactionResult.getTotalAmount() );
        Log.d( "MO", "getTransactionID: " + transactionResult.getTransactionID() );
        Log.d( "MO", "geteFTTransactionID: " + transactionResult.geteFTTransactionID() );
        Log.d( "MO", "getOriginalEFTTransactionID: " + transactionResult.getOriginalEFTTransactionID() );
        Log.d( "MO", "geteFTTimestamp: " + transactionResult.geteFTTimestamp() );
        Log.d( "MO", "getAuthorisationCode: " + transactionResult.getAuthorisationCode() );
        Log.d( "MO", "getCardSchemeName: " + transactionResult.getCardSchemeName() );
        Log.d( "MO", "getErrorMessage: " + transactionResult.getErrorMessage() );
        Log.d( "MO", "getCustomerReference: " + transactionResult.getCustomerReference() );
        Log.d( "MO", "getBudgetNumber: " + transactionResult.getBudgetNumber() );
        Log.d( "MO", "getMerchantReceipt: " + transactionResult.getMerchantReceipt() );
        Log.d( "MO", "getCustomerReceipt: " + transactionResult.getCustomerReceipt() );
        Log.d( "MO", "isRecoveredTransaction: " + transactionResult.isRecoveredTransaction() );
        Log.d( "MO", "getCardTypeId: " + transactionResult.getCardTypeId() );
        Log.d( "MO", "getChipTransactionReport: " + transactionResult.getChipTransactionReport() );
        Log.d( "MO", "getDueAmount: " + transactionResult.getDueAmount() );
        Log.d( "MO", "isBalanceSet: " + transactionResult.isBalanceSet() );
        Log.d( "MO", "toString: " + transactionResult.toString() );
        Currency currency = transactionResult.getCurrency();
        Log.d( "MO", "currency.getCode: " + currency.getCode() );
        Log.d( "MO", "currency.getSymbol: " + currency.getSymbol() );
        Log.d( "MO", "currency.getFractionDigits: " + currency.getFractionDigits() );
        Log.d( "MO", "currency.getAlpha: " + currency.getAlpha() );
        Log.d( "MO", "currency.getName: " + currency.getName() );
        Log.d( "MO", "currency.getSendableCurrencyCode: " + currency.getSendableCurrencyCode() );
        DeviceStatus deviceStatus = transactionResult.getDeviceStatus();
        Log.d( "MO", "deviceStatus.getSerialNumber: " + deviceStatus.getSerialNumber() );
        Log.d( "MO", "deviceStatus.getBatteryStatus: " + deviceStatus.getBatteryStatus() );
        Log.d( "MO", "deviceStatus.getBatterymV: " + deviceStatus.getBatterymV() );
        Log.d( "MO", "deviceStatus.getBatteryCharging: " + deviceStatus.getBatteryCharging() );
        Log.d( "MO", "deviceStatus.getExternalPower: " + deviceStatus.getExternalPower() );
        Log.d( "MO", "deviceStatus.getApplicationName: " + deviceStatus.getApplicationName() );
        Log.d( "MO", "deviceStatus.getApplicationVersion: " + deviceStatus.getApplicationVersion() );
        Log.d( "MO", "deviceStatus.getBluetoothName: " + deviceStatus.getBluetoothName() );
        Log.d( "MO", "deviceStatus.getStatusMessage: " + deviceStatus.getStatusMessage() );
        Log.d( "MO", "deviceStatus.toString: " + deviceStatus.toString() );
        // balance may be absent, so its fields are logged and added only when present.
        Balance balance = transactionResult.getBalance();
        if( balance != null )
        {
            Log.d( "MO", "balance.getAmount: " + balance.getAmount() );
            Log.d( "MO", "balance.getCurrency: " + balance.getCurrency() );
            Log.d( "MO", "balance.isPositive: " + balance.isPositive() );
            Log.d( "MO", "balance.isNegative: " + balance.isNegative() );
            Log.d( "MO", "balance.toString: " + balance.toString() );
        }

        Log.d( "MO", "device.getName: " + device.getName() );
        Log.d( "MO", "device.getAddress: " + device.getAddress() );
        Log.d( "MO", "device.getPort: " + device.getPort() );
        Log.d( "MO", "device.getConnectionMethod: " + device.getConnectionMethod() );
        // The encrypted shared secret is shown only as "***" or null, here and in the _log map.
        Log.d( "MO", "device.getEncryptedSharedSecret: " + (device.getEncryptedSharedSecret() != null ? "***" : null) );
        Log.d( "MO", "device.getEncoding: " + device.getEncoding().displayName() );
        Log.d( "MO", "device.getTimeout: " + device.getTimeout()
        );
        Log.d( "MO", "device.toString: " + device.toString() );

        Map<String, Object> log = new HashMap<>();

        log.put( "tr.getStatusMessage", transactionResult.getStatusMessage() );
        log.put( "tr.getRequestedAmount", transactionResult.getRequestedAmount() );
        log.put( "tr.getGratuityAmount", transactionResult.getGratuityAmount() );
        log.put( "tr.getGratuityPercentage", transactionResult.getGratuityPercentage() );
        log.put( "tr.getTotalAmount", transactionResult.getTotalAmount() );
        log.put( "tr.getTransactionID", transactionResult.getTransactionID() );
        log.put( "tr.geteFTTransactionID", transactionResult.geteFTTransactionID() );
        log.put( "tr.getOriginalEFTTransactionID",
        transactionResult.getOriginalEFTTransactionID() );
        log.put( "tr.geteFTTimestamp", transactionResult.geteFTTimestamp().toString() );
        log.put( "tr.getAuthorisationCode", transactionResult.getAuthorisationCode() );
        log.put( "tr.getCardSchemeName", transactionResult.getCardSchemeName() );
        log.put( "tr.getErrorMessage", transactionResult.getErrorMessage() );
        log.put( "tr.getCustomerReference", transactionResult.getCustomerReference() );
        log.put( "tr.getBudgetNumber", transactionResult.getBudgetNumber() );
        log.put( "tr.getMerchantReceipt", transactionResult.getMerchantReceipt() );
        log.put( "tr.getCustomerReceipt", transactionResult.getCustomerReceipt() );
        log.put( "tr.isRecoveredTransaction", transactionResult.isRecoveredTransaction() );
        log.put( "tr.getCardTypeId", transactionResult.getCardTypeId() );
        log.put( "tr.getChipTransactionReport", transactionResult.getChipTransactionReport() );
        log.put( "tr.getDueAmount", transactionResult.getDueAmount() );
        log.put( "tr.isBalanceSet", transactionResult.isBalanceSet() );
        // Single quotes are stripped from this toString text before it goes into the map.
        log.put("tr.toString", transactionResult.toString().replaceAll("'",""));

        log.put( "currency.getCode", currency.getCode() );
        log.put( "currency.getSymbol", currency.getSymbol() );
        log.put( "currency.getFractionDigits", currency.getFractionDigits() );
        log.put( "currency.getAlpha", currency.getAlpha() );
        log.put( "currency.getName", currency.getName() );
        log.put( "currency.getSendableCurrencyCode", currency.getSendableCurrencyCode() );

        log.put( "deviceStatus.getSerialNumber", deviceStatus.getSerialNumber() );
        log.put( "deviceStatus.getBatteryStatus", deviceStatus.getBatteryStatus() );
        log.put( "deviceStatus.getBatterymV", deviceStatus.getBatterymV() );
        log.put( "deviceStatus.getBatteryCharging", deviceStatus.getBatteryCharging() );
        log.put( "deviceStatus.getExternalPower", deviceStatus.getExternalPower() );
        log.put( "deviceStatus.getApplicationName", deviceStatus.getApplicationName() );
        log.put( "deviceStatus.getApplicationVersion", deviceStatus.getApplicationVersion() );
        log.put( "deviceStatus.getBluetoothName", deviceStatus.getBluetoothName() );
        log.put( "deviceStatus.getStatusMessage", deviceStatus.getStatusMessage() );
        
        log.put("deviceStatus.toString", deviceStatus.toString().replaceAll("'",""));

        log.put( "device.getName", device.getName() );
        log.put( "device.getAddress", device.getAddress() );
        log.put( "device.getPort", device.getPort() );
        log.put( "device.getConnectionMethod", device.getConnectionMethod().toString() );
        log.put( "device.getEncryptedSharedSecret", (device.getEncryptedSharedSecret() != null ? "***" : null) );
        log.put( "device.getEncoding", device.getEncoding().displayName() );
        log.put( "device.getTimeout", device.getTimeout() );
        log.put( "device.toString", device.toString());

        if( balance != null )
        {
            log.put( "balance.getAmount", balance.getAmount() );
            log.put( "balance.getCurrency", balance.getCurrency().toString() );
            log.put( "balance.isPositive", balance.isPositive() );
            log.put( "balance.isNegative", balance.isNegative() );
            log.put("balance.toString", balance.toString());
        }

        // Asks the terminal for its logs. The returned boolean is not used here.
        braberixDevice.getLog();

        Map<String, Object> ret = new HashMap<>();
        // True only when the financial status equals AUTHORISED, while status carries the exact
        // enum name.
        ret.put( "isAuthorised", transactionResult.getFinStatus().equals( FinancialStatus.AUTHORISED ) );
        ret.put( "status", transactionResult.getFinStatus().toString() );
        ret.put( "statusMessage", transactionResult.getStatusMessage() );
        ret.put( "customerReceipt", transactionResult.getCustomerReceipt() );
        // A receipt captured in signatureRequired wins. Otherwise the result's own merchant
        // receipt is used.
        if( merchantReceipt == null )
        {
            merchantReceipt = transactionResult.getMerchantReceipt();
        }
        ret.put( "merchantReceipt", merchantReceipt );
        ret.put( "recoveredTransaction", transactionResult.isRecoveredTransaction() );
        ret.put( "authorisationCode", transactionResult.getAuthorisationCode() );
        // transactionId and originalTransactionId come from the EFT IDs, not from
        // getTransactionID.
        ret.put( "transactionId", transactionResult.geteFTTransactionID() );
        ret.put( "originalTransactionId", transactionResult.getOriginalEFTTransactionID() );
        ret.put( "amount", transactionResult.getTotalAmount() );
        ret.put( "requestedAmount", transactionResult.getRequestedAmount() );
        ret.put( "dueAmount", transactionResult.getDueAmount() );
        ret.put( "type", transactionResult.getType().toString() );
        ret.put( "terminalId", deviceStatus.getSerialNumber() );
        ret.put( "signatureRequired", signatureRequired );
        ret.put( "errorMessage", transactionResult.getErrorMessage() );
        ret.put( "timestamp", transactionResult.geteFTTimestamp().getTime() );
        ret.put( "card", transactionResult.getCardSchemeName() );
        ret.put( "_log", log );

        sendReply( jsReplyCallback, ret, null );

        // Clearing after the reply means the next transaction does not inherit this signature flag
        // or receipt.
        signatureRequired = false;
        merchantReceipt = null;
    }

    /**
     * Calls a page function with params as one JSON object. When status is given, it is added to
     * params as "_status", changing the caller's map.
     */
    public void sendReply( String onCallBack, Map<String, Object> params, String status )
    {
        // With a null callback name or null params, nothing is sent.
        if( onCallBack != null && params != null )
        {
            if( status != null )
            {
                params.put( "_status", status );
            }
            // Backslashes are doubled before quotes are escaped, so the backslashes added for
            // quotes are not doubled again. For example, {"a":"it's"} becomes
            // cb(JSON.parse('{"a":"it\'s"}')), and JSON's \" survives the string literal as \".
            String replyCode = onCallBack
            + "(JSON.parse('"
            + JSONValue.toJSONString( params ).replace( "\\", "\\\\" ).replace( "'", "\\'" )
            + "'))";
            // context must be a BaseWebViewActivity, since both the activity and its WebView come
            // from this cast.
            Utils.executeJavascript(((BaseWebViewActivity) context), ((BaseWebViewActivity) context).getWebView(), replyCode);
        }
    }

}
