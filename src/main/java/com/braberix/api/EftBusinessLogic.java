/*
 * Drives the card-reader protocol for one connection: handleFrame turns a frame code and a
 * parameter map into a frame queued on the connection's postman, and decodeFrame acts on each
 * frame received. Most decoded frames are answered by calling handleFrame again, so one inbound
 * frame often yields one outbound frame. A session runs init, then InitialisationResponse, then
 * SetLogLevelRequest, then either recovery of a pending result or idle. A financial response with
 * receipts, or one after a signature or reader challenge, starts a shared secret challenge, and
 * the stored result is reported only once the reader's HMAC checks out. The class also relays the
 * reader's host traffic over an InternetConnection (connect, send, receive, disconnect) and over
 * HTTPS POST, and sends each outcome back in a ConnectResponse, SendResponse, DisconnectResponse
 * or ReceiveResponse frame.
 */
package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Both public entry points read and write the same instance fields, so an authentication flag set
 * while decoding one frame governs how later frames are decoded.
 */
class EftBusinessLogic {

    private final EftConnection connection;
    /**
     * Captured once from the connection; used to encode CommandRequest text and to decode
     * CommandResponse XML.
     */
    private final Charset encoding;
    private InternetConnectionFactory internetConnectionFactory;
    /**
     * Host link opened on ConnectRequest and dropped on DisconnectRequest2; SendRequest and
     * ReceiveRequest check it for null and report an error status when it is absent.
     */
    private InternetConnection internetConnection;
    /**
     * Nonce from the last challenge we sent, needed to check the reader's HMAC reply; empty until
     * the first challenge.
     */
    private byte[] ourRandomNumber;
    /**
     * While true, decodeFrame drops every frame except SharedSecretChallengeResponse; it is
     * cleared after a successful HMAC check or wherever a result is reported without a challenge.
     */
    private boolean challengeSent;
    /**
     * Set when the reader challenges us or asks for a signature, so the next financial result goes
     * through a challenge even when both receipts are blank.
     */
    private boolean forceSSChallenge;
    /**
     * Marks a challenge started for a recovered result, so its outcome goes to
     * transactionResultReady rather than endOfTransaction.
     */
    private boolean recovered;
    private static final byte[] empty = new byte[0];
    /**
     * Result parsed from the last financial response, held back until the reader authenticates;
     * starts as an invalid result so a report never carries null.
     */
    private TransactionResult storedTransactionResult;
    /**
     * Size limit passed to Frame.prepare for almost every outgoing frame; taken from
     * COMM_BUFFER_SIZE in the InitialisationResponse.
     */
    private int maxFrameSize;
    /**
     * Chooses the init payload: XML carrying a buffer size when true, a BCD timestamp otherwise;
     * the constructor sets it to false.
     */
    private boolean isBufferRequestSupported;
    /**
     * Taken from the reader's InitialisationResponse; decides whether SetLogLevelResponse starts
     * recovery of a lost result.
     */
    private boolean isTransactionPending;
    private static final String DEFAULT_BUFFER_SIZE = "2048";
    private static final int DEFAULT_PACKAGE_SIZE = 2048;
    /**
     * Static, so one value applies to every instance; it is passed into the XML init request.
     */
    public static boolean usePostMessage;
    

    /**
     * Packs the outcome of an HTTPS POST into the map that handleFrame's ReceiveResponse case
     * reads.
     */
    private class ResponseToCardReader {
        /**
         * Must equal the "Status" key that the ReceiveResponse case of handleFrame parses.
         */
        private static final String STATUS = "Status";

        private Frame.Status status;
        private byte[] data;

        ResponseToCardReader(Frame.Status status) {
            this.status = status;
        }

        ResponseToCardReader(Frame.Status status, byte[] data) {
            this.status = status;
            this.data = data;
        }

        /**
         * On a processing error the map holds only the status, so the ReceiveResponse frame
         * carries no length prefix or payload; any other status is sent together with the data.
         */
        Map<String, Object> toMap() {
            Map<String, Object> ret;
            switch (status) {
                case EFT_PROCESSING_ERROR:
                    ret = new HashMap<>();
                    ret.put(STATUS, Frame.Status.EFT_PROCESSING_ERROR.getValue());
                    break;
                default:
                    ret = Util.simpleDataMap(data);
                    ret.put(STATUS, status.getValue());
                    break;
            }
            return ret;
        }
    }

    public EftBusinessLogic(EftConnection connection, InternetConnectionFactory internetConnectionFactory) {
        super();
        this.connection = connection;
        this.encoding = connection.getEncoding();
        this.internetConnectionFactory = internetConnectionFactory;
        this.ourRandomNumber = empty;
        // Gives storedTransactionResult an invalid result until a financial response is parsed.
        this.storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
        // The reader's real buffer size is not known until the InitialisationResponse, so the
        // default applies until then.
        this.maxFrameSize = DEFAULT_PACKAGE_SIZE;
        this.isBufferRequestSupported = false;
    }

    public EftPostman getPostman() {
        return connection.getPostman();
    }

    public EventHandler getEventHandler() {
        return com.braberix.api.EventHandler.getInstance();
    }

    public boolean isTransactionResultPending() {
        return isTransactionPending;
    }

    /**
     * Clears only the stored result and the three authentication flags; maxFrameSize,
     * isTransactionPending, the nonce and the host link keep their values.
     */
    public void reset() {
        storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
        challengeSent = false;
        forceSSChallenge = false;
        recovered = false;
    }

    /**
     * Starts the session handshake; the reply continues it through the InitialisationResponse case
     * of decodeFrame.
     */
    public void init() {
        handleFrame(Frame.Code.InitialisationRequest, null);
    }

    public int getMaxFrameSize() {
        return maxFrameSize;
    }

    public void setMaxFrameSize(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

    /**
     * Returns the result of addToWriteQueue, or false when nothing is queued (ResetLogInfoRequest,
     * Unknown, a rejected transaction request, or an unlisted code). The params map carries the
     * input under "data" for each code that reads one; ReceiveResponse also reads "Status".
     */
    public boolean handleFrame(Frame.Code code, Map params) {
        boolean status = false;
        // Any outgoing frame, like any incoming one, ends the wait for a signature.
        connection.setWaitingForSignature(false);

        switch (code) {
            case SharedSecretChallengeRequest:
                // A fresh 32-byte nonce replaces the old one, so only a reply to the latest
                // challenge can verify.
                ourRandomNumber = Crypto.getRandomBytes(32);
                byte[] frame = EftCommandParser.buildSharedSecretChallengeRequest(ourRandomNumber);
                status = getPostman().addToWriteQueue(new Frame(Frame.Code.SharedSecretChallengeRequest,
                                frame, Frame.Status.Unknown, Frame.Type.SingleFrame).prepare(getMaxFrameSize()));
                // Set after queueing; from now on decodeFrame ignores anything but the challenge
                // reply.
                challengeSent = true;
                break;
            case SharedSecretChallengeResponse:
                // "data" holds the challenge bytes the reader sent, parsed in decodeFrame's
                // SharedSecretChallengeRequest case.
                byte[] bytes = EftCommandParser.buildSharedSecretChallengeResponse(connection.getDevice().getEncryptedSharedSecret(), (byte[]) params.get("data"));
                status = getPostman().addToWriteQueue(new Frame(code, bytes, Frame.Status.EFT_SUCCESS, Frame.Type.SingleFrame).prepare(getMaxFrameSize()));
                break;
            case GetLogInfoRequest:
                status = getPostman().addToWriteQueue(new Frame(code, empty).prepare(getMaxFrameSize()));
                break;
            case ResetLogInfoRequest:
                Logger.Log(code.toString() + " has not been implemented");
                break;
            case SetLogLevelRequest:
                // "data" must be an Integer; it is sent as a single byte.
                int level = (Integer) params.get("data");
                status = getPostman().addToWriteQueue(new Frame(code, Util.intToBinary(level, 1), Frame.Status.Unknown, Frame.Type.SingleFrame).prepare(getMaxFrameSize()));
                break;
            case IdleStateRequest:
                status = getPostman().addToWriteQueue(new Frame(code, EftCommandParser.buildIdleStateRequest(), Frame.Status.Unknown, Frame.Type.SingleFrame).prepare(getMaxFrameSize()));
                break;
            case InitialisationRequest:
                byte[] data = null;
                if (isBufferRequestSupported) {
                    Logger.Log(LogLevel.Debug, "Init request with XML added. usePostMessage = " + EftBusinessLogic.usePostMessage);
                    // Sends the buffer size as the string "2048" together with the usePostMessage
                    // flag.
                    data = EftCommandParser.buildInitRequest("1.0", DEFAULT_BUFFER_SIZE, EftBusinessLogic.usePostMessage);
                } else {
                    Logger.Log(LogLevel.Debug, "Init request without XML.");
                    // The pattern gives 14 decimal digits, which pack two per byte into exactly
                    // the 7 BCD bytes requested.
                    DateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    java.util.Date now = new Date();
                    long dateTime = Long.parseLong(sdf.format(now));
                    data = Util.longToBcd(dateTime, 7);
                }
                // Prepared with the default size rather than maxFrameSize because the reader's
                // buffer size arrives only in the response to this request.
                status = getPostman().addToWriteQueue(new Frame(code, data, Frame.Status.Unknown, Frame.Type.SingleFrame).prepare(DEFAULT_PACKAGE_SIZE));
                break;
            case SaleRequest:
            case RefundRequest:
            case RefundReversalRequest:
            case SaleReversalRequest:
                try {
                    // Invalid parameters throw IllegalArgumentException; the message is logged,
                    // nothing is queued and false is returned.
                    byte[] req = EftCommandParser.buildTransactionRequest(params);
                    status = getPostman().addToWriteQueue(new Frame(code, req, Frame.Status.Unknown, Frame.Type.SingleFrame).prepare(getMaxFrameSize()));
                } catch (IllegalArgumentException e) {
                    Logger.Log(LogLevel.Info, e.getMessage());
                }
                break;
            case FinancialInitialisationRequest:
                status = getPostman().addToWriteQueue(new Frame(code, empty).prepare(getMaxFrameSize()));
                break;
            case RecoverLostTransactionRequest:
                status = getPostman().addToWriteQueue(new Frame(code, empty).prepare(getMaxFrameSize()));
                break;
            case ConnectResponse:
                // "data" is parsed through toString, so an Integer or a numeric String both map to
                // a frame status.
                status = getPostman().addToWriteQueue(new Frame(code, empty, Frame.Status.getStatus(Integer.parseInt(params.get("data").toString())), Frame.Type.SingleFrame).prepare(getMaxFrameSize()));
                break;
            case SignatureRequiredResponse:
                // "data" must be a Boolean: true answers success, false answers an invalid
                // signature.
                status = getPostman().addToWriteQueue(new Frame(code, empty, (boolean) params.get("data") ? Frame.Status.EFT_SUCCESS : Frame.Status.EFT_INVALID_SIGNATURE, Frame.Type.SingleFrame).prepare(getMaxFrameSize()));
                break;
            case SendResponse:
                status = getPostman().addToWriteQueue(new Frame(code, empty, Frame.Status.getStatus(Integer.parseInt(params.get("data").toString())), Frame.Type.SingleFrame).prepare(getMaxFrameSize()));
                break;
            case ReceiveResponse:
                byte[] payload = ((byte[]) params.get("data"));
                // The sub-status comes from the "Status" key, not from "data".
                int substatus = Integer.parseInt(params.get("Status").toString());
                Frame receiveFrame = new Frame(Frame.Code.ReceiveResponse, empty, Frame.Status.getStatus(substatus), Frame.Type.SingleFrame);

                // A payload is sent as a 4-byte length followed by the bytes, e.g. 300 bytes
                // become a length field of 300 and then 300 bytes; with no payload the frame
                // carries the status alone.
                if (payload != null) {
                    receiveFrame.appendData(Util.intToBinary(payload.length, 4));
                    receiveFrame.appendData(payload);
                }

                status = getPostman().addToWriteQueue(receiveFrame.prepare(getMaxFrameSize()));
                break;
            case DisconnectResponse:
                status = getPostman().addToWriteQueue(new Frame(code, empty, Frame.Status.getStatus(Integer.parseInt(params.get("data").toString())), Frame.Type.SingleFrame).prepare(getMaxFrameSize()));
                break;
            case CommandRequest:
                // "data" is turned into text with String.valueOf, so a null entry is sent as the
                // text "null", encoded with the connection's charset.
                status = getPostman().addToWriteQueue(new Frame(code, String.valueOf(params.get("data")).getBytes(encoding)).prepare(getMaxFrameSize()));
                break;
            case Unknown:
                Logger.Log(code.toString() + " what is happening?");
                break;
            default:
                break;
        }
        return status;
    }

    /**
     * Returns true when the frame was handled and its follow-up, if any, was queued; for the many
     * cases that answer through handleFrame this is the queueing result.
     */
    public boolean decodeFrame(Frame frame) {
        boolean status = false;
        connection.setWaitingForSignature(false);
        // While a challenge is outstanding, every other frame is refused so that no result or
        // request is acted on before the reader proves it holds the shared secret.
        if (this.challengeSent && frame.getCode() != Frame.Code.SharedSecretChallengeResponse) {
            Logger.Log(LogLevel.Info, "Ignoring card reader because it hasn't authenticated itself properly");
            return false;
        }
        Logger.Log("Decoding: " + frame.getCode().name());
        switch (frame.getCode()) {
            case SharedSecretChallengeResponse:
                // If parsing fails, both fields stay empty and the HMAC check below runs on empty
                // input.
                byte[] mxInfo = empty;
                byte[] zxInfo = empty;
                try {
                    Map response = EftCommandParser.parseSharedSecretChallengeResponse(frame);
                    mxInfo = (byte[]) response.get(ParsingRule.Mx_INFO_DATA.getName());
                    zxInfo = (byte[]) response.get(ParsingRule.Zx_INFO_DATA.getName());
                } catch (Exception e) {
                    Logger.Log(LogLevel.Debug, "This exception is handled. Card reader has not been configured with a shared secret");
                }
                try {
                    // The HMAC covers our nonce and the reader's two info fields, keyed with the
                    // device's shared secret decoded from hex; a mismatch reports a
                    // tampered-reader result.
                    if (!Crypto.verifyHmac(this.ourRandomNumber, mxInfo, zxInfo, Util.hexToBytes(this.connection.getDevice().getEncryptedSharedSecret()))) {
                        Logger.Log(LogLevel.Info, "Card reader failed to authenticate it self properly. We will now ignore the card reader");
                        // A recovered result is reported through transactionResultReady, and the
                        // flag is cleared so later challenges report normally.
                        if (this.recovered) {
                            this.getEventHandler().transactionResultReady(new TransactionResult(Util.tamperedCardReader()), this.connection.device);
                            this.recovered = false;
                            return false;
                        }
                        this.getEventHandler().endOfTransaction(new TransactionResult(Util.tamperedCardReader()), this.connection.getDevice());
                        // challengeSent stays true on this path, so later frames other than a
                        // challenge response are still ignored.
                        return false;
                    }
                    Logger.Log(LogLevel.Info, "Card reader authenticated.");
                    if (this.recovered) {
                        // The stored result is released only here, after the reader has
                        // authenticated.
                        this.getEventHandler().transactionResultReady(this.storedTransactionResult, this.connection.getDevice());
                        this.recovered = false;
                    } else {
                        this.getEventHandler().endOfTransaction(this.storedTransactionResult, this.connection.getDevice());
                    }
                    // Break out of authentication state
                    this.challengeSent = false;
                    // Each finished transaction is followed by a log request; its response clears
                    // the in-transaction state.
                    status = this.handleFrame(Frame.Code.GetLogInfoRequest, null);
                } catch (Exception e) {
                    Logger.Log(LogLevel.Info, "Unable to authenticate card reader. We will now ignore the card reader");
                    return false;
                }
                break;
            case SharedSecretChallengeRequest:
                // The reader challenged us, so the next financial result must challenge it in
                // turn.
                this.forceSSChallenge = true;
                byte[] challenge = EftCommandParser.parseSharedSecretChallengeRequest(frame);
                status = this.handleFrame(Frame.Code.SharedSecretChallengeResponse, Util.simpleDataMap(challenge));
                break;
            case DisconnectRequest:
                // Nothing is queued here, so the method returns false.
                this.getPostman().setInTransaction(false);
                break;
            case GetLogInfoResponse:
                String logInfo = EftCommandParser.parseLogResponse(frame);
                this.getEventHandler().deviceLogsReady(logInfo, this.connection.getDevice());
                this.getPostman().setInTransaction(false);
                status = true;
                break;
            case ResetLogInfoResponse:
                Logger.Log(frame.getCode().toString() + " has not been implemented");
                this.getPostman().setInTransaction(false);
                break;
            case SetLogLevelResponse:
                Logger.Log(LogLevel.Full, "Succesfully set the logging level");
                // This runs after the log level set during initialisation, so a pending result is
                // dealt with before the session goes idle.
                if (isTransactionPending) {
                    Logger.Log(LogLevel.Full, "There is a pending TransactionResult");
                    if (HapiManager.Settings.autoRecoverTransactionResult) {
                        Logger.Log(LogLevel.Full, "Auto recovering the TransactionResult");
                        // Recovery goes on in the RecoverLostTransactionResponse case.
                        status = handleFrame(Frame.Code.RecoverLostTransactionRequest, new HashMap());
                    } else {
                        Logger.Log(LogLevel.Full, "Not auto recovering the TransactionResult. Set HapiManager.Settings.autoRecoverTransactionResult to true to recover the transaction automatically.");
                        this.getEventHandler().pendingTransactionResult(this.connection.device);
                        this.getPostman().setInTransaction(false);
                    }
                } else {
                    this.getPostman().setInTransaction(false);
                }
                break;
            case CommandResponse:
                status = handleCommandResponse(frame);
                // The in-transaction state ends whether or not the XML was understood.
                this.getPostman().setInTransaction(false);
                break;
            case IdleStateResponse:
                Map<String, String> eventInfo = EftCommandParser.parseEventInfoResponse(frame);
                StatusInfo evInfo = new StatusInfo(eventInfo);
                // The cancel permission follows every status update the reader sends.
                this.connection.setCancelAllowed(evInfo.isCancelAllowed());
                this.getEventHandler().currentTransactionStatus(evInfo, this.connection.getDevice());
                status = true;
                break;
            case InitialisationResponse:
                Map<String, String> map = EftCommandParser.parseInitialisationResponse(frame);
                Logger.Log(LogLevel.Full, "InitialisationResponse: " + map);

                StatusInfo initialisationResponse = new StatusInfo(map);
                this.getEventHandler().currentTransactionStatus(initialisationResponse, this.connection.getDevice());

                // A value such as "4096" lets later frames be prepared for 4096 bytes; a blank
                // value falls back to 2048.
                String bufferSize = map.get("COMM_BUFFER_SIZE");
                if (Util.isNotBlank(bufferSize)) {
                    setMaxFrameSize(Integer.parseInt(bufferSize));
                } else {
                    setMaxFrameSize(DEFAULT_PACKAGE_SIZE);
                }

                String transactionResultPending = map.get("TransactionResultPending");
                if (Util.isNotBlank(transactionResultPending)) {
                    // parseBoolean yields true only for "true" in any letter case; any other text
                    // counts as no pending result.
                    isTransactionPending = Boolean.parseBoolean(transactionResultPending);
                } else {
                    isTransactionPending = false;
                }

                int logLevel = (HapiManager.getLogLevel().getLevel());

                // Continues the handshake; the SetLogLevelResponse case decides what follows.
                status = handleFrame(Frame.Code.SetLogLevelRequest, Util.simpleDataMap(logLevel));
                break;

            case SaleResponse:
            case RefundResponse:
            case RefundReversalResponse:
            case SaleReversalResponse:
                switch (frame.getStatus()) {
                    // The reader rejected our shared secret, so an invalid-secret result is
                    // reported at once and no challenge is sent.
                    case EFT_SHARED_SECRET_INVALID:
                        Logger.Log(LogLevel.Info, "Card reader was unable to authenticate us (mismatch in shared secrets).");
                        this.getEventHandler().endOfTransaction(new TransactionResult(Util.InvalidSSResult()), this.connection.getDevice());
                        // Break out of authentication state
                        this.challengeSent = false;
                        status = handleFrame(Frame.Code.GetLogInfoRequest, new HashMap());
                        break;
                    default:
                        Logger.Log(LogLevel.Info, "Authenticating pos.");
                        try {
                            // A parse failure still leaves an invalid result to report, so the
                            // caller always gets an end-of-transaction event.
                            this.storedTransactionResult = new TransactionResult(EftCommandParser.parseFinancialResponse(frame));
                        } catch (Exception e) {
                            Logger.Log(LogLevel.Debug, "Unable to parse the financial transaction.");
                            this.storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
                        }
                        // Challenges unless both receipts are blank and nothing forced it; e.g. a
                        // blank merchant receipt with a non-blank customer receipt makes the &&
                        // false, the negation true, and the challenge is sent.
                        if (this.forceSSChallenge || !(Util.isBlank(this.storedTransactionResult.getMerchantReceipt()) && Util.isBlank(this.storedTransactionResult.getCustomerReceipt()))) {
                            this.forceSSChallenge = false;
                            status = this.handleFrame(Frame.Code.SharedSecretChallengeRequest, new HashMap());
                        } else {
                            this.getEventHandler().endOfTransaction(this.storedTransactionResult, this.connection.getDevice());
                            // Break out of authentication state;
                            this.challengeSent = false;
                            status = this.handleFrame(Frame.Code.GetLogInfoRequest, null);
                        }
                        break;
                }
                break;
            case FinancialInitialisationResponse:
                this.getPostman().setInTransaction(false);
                // Here the result is reported without any challenge. challengeSent is cleared and
                // true returned only if parsing succeeds; otherwise the invalid result is reported.
                try {
                    this.storedTransactionResult = new TransactionResult(EftCommandParser.parseFinancialResponse(frame));
                    this.getEventHandler().endOfTransaction(this.storedTransactionResult, this.connection.getDevice());
                    this.challengeSent = false;
                    status = true;
                } catch (Exception e) {
                    Logger.Log(LogLevel.Debug, "Unable to parse the financial transaction.");
                    this.storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
                    this.getEventHandler().endOfTransaction(this.storedTransactionResult, this.connection.getDevice());
                }
                break;
            case SignatureRequired:
                // A signature step forces a challenge on the result that follows.
                this.forceSSChallenge = true;
                Map reason = EftCommandParser.parseSignatureRequest(frame);
                // Set after the reset at the top of this method, so the flag holds until the next
                // frame is sent or received.
                this.connection.setWaitingForSignature(true);
                this.getEventHandler().signatureRequired(new SignatureRequest(reason), this.connection.getDevice());
                status = true;
                break;
            case RecoverLostTransactionResponse:
                switch (frame.getStatus()) {
                    case EFT_SHARED_SECRET_INVALID:
                        Logger.Log(LogLevel.Info, "Card reader was unable to authenticate us (mismatch in shared secrets).");
                        this.getEventHandler().transactionResultReady(new TransactionResult(Util.InvalidSSResult()), this.connection.getDevice());
                        // Break out of authentication state
                        this.challengeSent = false;
                        status = this.handleFrame(Frame.Code.GetLogInfoRequest, new HashMap());
                        break;
                    default:
                        Logger.Log(LogLevel.Info, "Authenticating pos.");
                        try {
                            this.storedTransactionResult = new TransactionResult(EftCommandParser.parseFinancialResponse(frame));
                            // The pending flag clears only when the recovered result parses; on
                            // failure it stays set.
                            this.isTransactionPending = false;
                        } catch (Exception e) {
                            Logger.Log(LogLevel.Debug, "Unable to parse the financial transaction.");
                            this.storedTransactionResult = new TransactionResult(Util.InvalidFinResponse());
                        }
                        if (this.forceSSChallenge || !(Util.isBlank(this.storedTransactionResult.getMerchantReceipt()) && Util.isBlank(this.storedTransactionResult.getCustomerReceipt()))) {
                            this.forceSSChallenge = false;
                            // Routes the challenge outcome to transactionResultReady instead of
                            // endOfTransaction.
                            this.recovered = true;
                            status = this.handleFrame(Frame.Code.SharedSecretChallengeRequest, new HashMap());
                        } else {
                            this.getEventHandler().transactionResultReady(this.storedTransactionResult, this.connection.getDevice());
                            // Break out of authentication state
                            this.challengeSent = false;
                            status = this.handleFrame(Frame.Code.GetLogInfoRequest, null);
                        }
                        break;
                }
                break;
            case ConnectRequest:
                // Stays a connect error when the factory returns no connection.
                Frame.Status substatus = Frame.Status.EFT_CONNECT_ERROR;
                Device host = EftCommandParser.parseHostConnect(frame);
                // Any earlier link is closed first, so only one host connection is held at a time.
                if (this.internetConnection != null) {
                    this.internetConnection.close();
                    this.internetConnection = null;
                }
                internetConnection = internetConnectionFactory.getInternetConnection(host);
                // Success requires both a connection from the factory and a true result from
                // open().
                substatus = this.internetConnection != null ? (this.internetConnection.open() ? Frame.Status.EFT_SUCCESS : Frame.Status.EFT_CONNECT_ERROR) : substatus;
                status = handleFrame(Frame.Code.ConnectResponse, Util.simpleDataMap(substatus.getValue()));
                break;
            case DisconnectRequest2:
                // With no open link, the reader is told the disconnect failed.
                Frame.Status substatusdis = Frame.Status.EFT_PROCESSING_ERROR;
                if (this.internetConnection != null) {
                    substatusdis = this.internetConnection.close() ? Frame.Status.EFT_SUCCESS : Frame.Status.EFT_PROCESSING_ERROR;
                    this.internetConnection = null;
                }
                status = handleFrame(Frame.Code.DisconnectResponse, Util.simpleDataMap(substatusdis.getValue()));
                break;
            case SendRequest:
                if (this.internetConnection != null) {
                    HostData hostData = EftCommandParser.parseHostSend(frame);
                    // The timeout arrives in seconds and is set in milliseconds, e.g. 30 becomes
                    // 30000.
                    int writeTimeout = 1000 * hostData.getTimeout();
                    this.internetConnection.setWriteTimeout(writeTimeout);
                    try {
                        status = this.internetConnection.write(hostData.getData());
                    } catch (IOException e) {
                        Logger.Log(LogLevel.Debug, "Unable to write to internet connection. Reason: " + e.getMessage());
                    }
                }

                // substatus is the variable declared in the ConnectRequest case, since all cases
                // share one scope; a missing link, a false write or an IOException all give a
                // sending error.
                substatus = status ? Frame.Status.EFT_SUCCESS : Frame.Status.EFT_SENDING_ERROR;
                status = this.handleFrame(Frame.Code.SendResponse, Util.simpleDataMap(substatus.getValue()));
                break;
            case ReceiveRequest:
                if (this.internetConnection != null) {
                    HostData hostData = EftCommandParser.parseHostReceive(frame);
                    int read = -1;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    substatus = Frame.Status.EFT_SUCCESS;
                    int readTimeout = 1000 * hostData.getTimeout();
                    this.internetConnection.setReadTimeout(readTimeout);
                    byte[] buffer = new byte[1024];
                    // Reads up to 1024 bytes at a time until read returns zero or less; e.g. reads
                    // of 1024, then 200, then -1 collect 1224 bytes. An IOException stops the loop
                    // but keeps the bytes already read.
                    do {
                        try {
                            read = this.internetConnection.read(buffer);
                            if (read > 0) {
                                baos.write(buffer, 0, read);
                            }
                        } catch (IOException e) {
                            Logger.Log(LogLevel.Debug, "Unable to read from internet connection. Reason: " + e.getMessage());
                            read = -1;
                            break;
                        }
                    } while (read > 0);
                    // Success depends only on having received at least one byte.
                    substatus = baos.size() > 0 ? Frame.Status.EFT_SUCCESS : Frame.Status.EFT_RECEIVING_ERROR;
                    Map simpleMap = Util.simpleDataMap(baos.toByteArray());
                    simpleMap.put(ResponseToCardReader.STATUS, substatus.getValue());
                    status = this.handleFrame(Frame.Code.ReceiveResponse, simpleMap);
                } else {
                    // Without a host link the reply carries a processing error and no data.
                    substatus = Frame.Status.EFT_PROCESSING_ERROR;
                    Map simpleMap = new HashMap();
                    simpleMap.put(ResponseToCardReader.STATUS, substatus.getValue());
                    status = this.handleFrame(Frame.Code.ReceiveResponse, simpleMap);
                }
                break;
            case PostRequest:
                HttpsURLConnection postHttpConnection = null;
                ResponseToCardReader responseToCardReader = null;
                Logger.Log(LogLevel.Debug, "Processing PostRequest");
                PostData postData = EftCommandParser.parseHostPost(frame);
                postData.getTimeout();
                // The post data holds a raw HTTP request: the header block ends at the first blank
                // line (CRLF CRLF) and the body follows it.
                String header = extractHeaderFromDataPart(postData.getData());
                byte[] commandData = extractDataFromDataPart(postData.getData(), header);
                String url = extractHttpRequestUrl(postData, header);
                try {
                    postHttpConnection = (HttpsURLConnection) HttpConnectionHandler.postToUrl(url, commandData);
                    HttpPostResponse response = HttpConnectionHandler.readResponse(postHttpConnection);
                    responseToCardReader = generateResponseToCardReader(response);
                } catch (Exception ex) {
                    Logger.Log(LogLevel.Debug, "Caught exception in post code: " + ex.toString());
                    responseToCardReader = new ResponseToCardReader(Frame.Status.EFT_PROCESSING_ERROR);
                } finally {
                    // The connection is released whether the post succeeded or not.
                    if (postHttpConnection != null) {
                        postHttpConnection.disconnect();
                    }
                }

                // Every post outcome goes back to the reader as a ReceiveResponse.
                status = handleFrame(Frame.Code.ReceiveResponse, responseToCardReader.toMap());
                break;
            default:
                Logger.Log(frame.getCode().toString() + " unknown!!!!");
                break;
        }
        return status;
    }

    /**
     * Decodes the frame data as XML in the connection's charset and reports by its top-level
     * element; returns false for blank text, a missing or unknown element, or a report without
     * valid data.
     */
    boolean handleCommandResponse(Frame frame) {
        String xml = new String(frame.getData(), encoding);
        boolean ret = true;
        if (Util.isBlank(xml)) {
            ret = false;
            Logger.Log(LogLevel.Info, "Error, blank xml in command response");
        } else {
            Map xmlMap = Parser.xmlToMap(xml);
            if (xmlMap.containsKey("topLevelElement")) {
                switch ((String) xmlMap.get("topLevelElement")) {
                    case "getReportResponse":
                        // Requires a StatusMessage of "Success" in any letter case and a Data
                        // entry before reporting the EMV configuration.
                        if (((String) xmlMap.get("StatusMessage")).equalsIgnoreCase("Success") && xmlMap.containsKey("Data")) {
                            this.getEventHandler().reportResult(TypeOfResult.EMVCONFIGURATION, (String) xmlMap.get("Data"), null, connection.getDevice());
                        } else {
                            ret = false;
                            Logger.Log(LogLevel.Info, "getReportResponse received but no valid data");
                        }
                        break;
                    case "getBluetoothNameResponse":
                        DeviceStatus status = new DeviceStatus(xmlMap);
                        this.getEventHandler().reportResult(TypeOfResult.BLUETOOTHNAME, null, status, connection.getDevice());
                        break;
                    case "getStatusResponse":
                        DeviceStatus statusStatus = new DeviceStatus(xmlMap);
                        this.getEventHandler().reportResult(TypeOfResult.STATUS, null, statusStatus, connection.getDevice());
                        break;
                    default:
                        ret = false;
                        Logger.Log(LogLevel.Info, "Error, invalid xml in command response");
                        break;
                }
            } else {
                ret = false;
                Logger.Log(LogLevel.Info, "Error, invalid xml in command response");
            }
        }
        return ret;

    }

    /**
     * Returns the text before the first CRLF CRLF, or all of it when there is no blank line; the
     * bytes are decoded with the platform default charset.
     */
    private String extractHeaderFromDataPart(byte[] data) {
        String dataAsString = new String(data);
        String[] parts = dataAsString.split("\r\n\r\n");
        return parts[0];
    }

    private byte[] extractDataFromDataPart(byte[] data, String header) {
        // The body starts just past the header and the 4-byte separator; e.g. a 100-character
        // header in 150 bytes puts the body at offset 104 with 46 bytes.
        int startData = header.length() + "\r\n\r\n".length();
        byte[] ret = new byte[data.length - startData];
        System.arraycopy(data, startData, ret, 0, data.length - startData);
        return ret;
    }

    private String extractHttpRequestUrl(PostData postData, String header) {
        // Takes the request line, the first line of the header, and its second space-separated
        // token, the path.
        String[] arr = header.split("\r\n")[0].split(" ");
        String urlPart = arr[1];
        String url = "https://" + postData.getMainHost() + ":" + postData.getMainPort() + urlPart;
        Logger.Log(LogLevel.Debug, "http request: " + url);
        return url;
    }

    private ResponseToCardReader generateResponseToCardReader(HttpPostResponse postResponse) {
        Frame.Status status = Frame.Status.EFT_SUCCESS;
        // Rebuilds an HTTP status line such as "HTTP/1.1 200 OK" followed by a blank line, so the
        // reader receives a header and then the body.
        String statusLine = MessageFormat.format("HTTP/1.1 {0} {1}\r\n\r\n", postResponse.getResponseCode(), postResponse.getResponseMessage());
        Logger.Log(LogLevel.Debug, statusLine);
        byte[] httpHeader = statusLine.getBytes();
        byte[] headerAndContent = new byte[httpHeader.length + postResponse.getResponseData().length];
        int dataLength = postResponse.getResponseData().length;
        // With an empty body, nothing is copied and the status becomes a receiving error.
        if (dataLength > 0) {
            System.arraycopy(httpHeader, 0, headerAndContent, 0, httpHeader.length);
            System.arraycopy(postResponse.getResponseData(), 0, headerAndContent, httpHeader.length, postResponse.getResponseData().length);
        } else {
            status = Frame.Status.EFT_RECEIVING_ERROR;
        }
        return new ResponseToCardReader(status, headerAndContent);
    }
}
