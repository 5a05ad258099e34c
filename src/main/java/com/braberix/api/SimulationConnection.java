/*
 * Simulates a card reader in process. write feeds the host's bytes to a terminal-side
 * EftProtocolProcessor, and that processor reports to onEftEvent. onEftEvent queues ACKs and, once
 * a request is whole, answers it through answer, reply and send into toHost, the queue that read
 * drains. Static fields hold reader memory shared by all instances, while the per-link counters
 * sent, acked and resultSent track whether the last result was ACKed in full. open must run first,
 * since write and read throw while not connected.
 */
package com.braberix.api;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The code's own simulator of a card reader, used for devices with ConnectionMethod.SIMULATOR. The
 * host side is the real EftConnection (postman, business logic, protocol processor). The bytes the
 * host writes go to the terminal side's own EftProtocolProcessor, so they pass the same framing,
 * CRC and multipart rules; every good part is ACKed, and each complete request is answered with
 * response frames made by Frame.prepare and encapsulate, which read() hands back to the host.
 * The terminal's memory (last result, whether it was delivered, its log) outlives a connection.
 */
final class SimulationConnection extends EftConnection implements EftEvent {
    /** The simulated reader's receive buffer, reported as COMM_BUFFER_SIZE; its own frames keep to it too. */
    private static final int BUFFER_SIZE = 256;
    private static final String SERIAL = "SIM-0001", APPLICATION = "Simulator", VERSION = "1.0";

    /**
     * Replayed by RecoverLostTransactionRequest; null until a transaction runs, in which case an
     * authorised result with amount "0" is sent instead.
     */
    private static Map<String, String> lastResult;
    /** A result sent but not ACKed by the host before the link went; reported by the next init. */
    static boolean resultPending;
    /**
     * sequence numbers transaction ids across all links; logLevel is the reader's own, changed
     * only by SetLogLevelRequest and separate from HapiManager's.
     */
    private static int sequence, logLevel = LogLevel.Info.getLevel();
    /**
     * Filled by note and cleared after each GetLogInfo reply.
     */
    private static final StringBuilder log = new StringBuilder();
    /**
     * Every id this reader issued, checked before a reversal is authorised; never cleared.
     */
    private static final Set<String> transactionIds = new HashSet<>();

    /**
     * Separate from the host-side processor; write synchronizes on it so two writers never run it
     * at once.
     */
    private final EftProtocolProcessor terminal;
    /**
     * Chunks for the host, each an encapsulated frame part or a control character; read takes one
     * at a time.
     */
    private final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    /**
     * unread is the rest of a chunk that did not fit the caller's buffer; lastSent is what a
     * negative ACK resends.
     */
    private byte[] unread = Util.empty, lastSent = Util.empty;
    private volatile boolean open;
    /**
     * Request being assembled from multipart frames; null between requests.
     */
    private Frame incoming;
    /** Parts sent and ACKed on this link; the result is delivered once the ACKs reach resultSent. */
    private int sent, acked, resultSent = Integer.MAX_VALUE;

    SimulationConnection(Device device, Mode mode) {
        super(device, mode, new InternetConnectionFactory() {
            @Override
            public InternetConnection getInternetConnection(Device host) {
                return null; // the simulated reader reaches no host
            }
        });
        terminal = new EftProtocolProcessor(this, device.getEncoding());
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public synchronized boolean open() {
        // Calling open again while connected changes nothing.
        if (isConnected()) return true;
        setConnectionStatus(ConnectionStatus.Connecting);
        // Drops what a previous link left (queued bytes, a half-built request, ACK counts,
        // processor state); the static reader memory is kept, so an unACKed result is still
        // reported.
        toHost.clear();
        unread = Util.empty;
        incoming = null;
        sent = acked = 0;
        resultSent = Integer.MAX_VALUE;
        terminal.resetState();
        open = true;
        // As over Bluetooth, Connected follows once the reader's first bytes are read.
        setConnectionStatus(ConnectionStatus.Initializing);
        return true;
    }

    @Override
    public synchronized boolean close() {
        // Disconnecting is reported only from a connected state; Disconnected follows either way.
        if (isConnected()) setConnectionStatus(ConnectionStatus.Disconnecting);
        open = false;
        setConnectionStatus(ConnectionStatus.Disconnected);
        return true;
    }

    @Override
    protected boolean isHandleValid() {
        return open;
    }

    /** The host's bytes, as the reader receives them. */
    @Override
    public boolean write(byte[] data) throws IOException {
        if (!isConnected()) throw new IOException("Connection has been broken");
        synchronized (terminal) {
            terminal.processRawData(data, data.length);
        }
        return true;
    }

    /** The reader's bytes for the host; waits up to 50 ms for some. */
    @Override
    public int read(byte[] buffer) throws IOException {
        if (!isConnected()) throw new IOException("Connection has been broken");
        // A new chunk is taken only once the previous one is used up.
        if (unread.length == 0) {
            try {
                byte[] next = toHost.poll(50, TimeUnit.MILLISECONDS);
                // Zero means nothing arrived within the wait, not end of stream.
                if (next == null) return 0;
                unread = next;
            } catch (InterruptedException e) {
                return 0;
            }
        }
        if (connectionStatus == ConnectionStatus.Initializing) setConnectionStatus(ConnectionStatus.Connected);
        // Example: a 300-byte chunk and a 256-byte buffer give 256 bytes now and the other 44 on
        // the next call.
        int n = Math.min(buffer.length, unread.length);
        System.arraycopy(unread, 0, buffer, 0, n);
        unread = Arrays.copyOfRange(unread, n, unread.length);
        return n;
    }

    /** What the terminal side's processor made of the host's bytes. */
    @Override
    public void onEftEvent(EftEvent.Type type, Frame frame) {
        switch (type) {
            case FrameReceived:
                // The ACK is queued before any answer, so the host reads it ahead of the response.
                toHost.add(Frame.ControlCharacters.POSITIVE_ACK);
                if (incoming == null) {
                    // The first part's code, status and validation length start the request; later
                    // parts only add data.
                    incoming = new Frame(frame.getCode(), frame.getData(), frame.getStatus(), Frame.Type.SingleFrame, frame.getValidationLength());
                } else {
                    incoming.appendData(frame.getData());
                }
                if (!frame.isMultipart()) {
                    Frame request = incoming;
                    incoming = null;
                    // A length mismatch gets SESSION_END instead of a response.
                    if (request.validateLength()) answer(request);
                    else toHost.add(Frame.ControlCharacters.SESSION_END);
                }
                break;
            case FaultyFrameReceived:
                toHost.add(Frame.ControlCharacters.NEGATIVE_ACK);
                break;
            case NegativeACKReceived:
                // Resends lastSent, the most recently queued part.
                toHost.add(lastSent);
                break;
            case PositiveACKReceived:
                // Example: an init reply of 1 part, then a sale whose status takes 1 part and
                // result 2 parts, gives resultSent 4; the fourth positive ACK on the link clears
                // resultPending.
                if (++acked == resultSent) resultPending = false;
                break;
            default:
                break;
        }
    }

    private void answer(Frame request) {
        Frame.Code code = request.getCode();
        note(LogLevel.Full, "Received " + code.name());
        switch (code) {
            case InitialisationRequest:
                // Index rules take null and build fills in their lengths; TransactionResultPending
                // reports the static flag, so a result not ACKed on an earlier link shows here.
                reply(code, build(ParsingRule.COMM_BUFFER_SIZE, String.valueOf(BUFFER_SIZE), ParsingRule.SERIAL_NUMBER, SERIAL,
                        ParsingRule.PUBLIC_KEY_VER, VERSION, ParsingRule.EMV_PARAM_VER, VERSION, ParsingRule.GENERAL_PARAM_VER, VERSION,
                        ParsingRule.MANUFACTURER_CODE, "SIM", ParsingRule.MODEL_CODE, "SIM", ParsingRule.APPLICATION_NAME, APPLICATION,
                        ParsingRule.APPLICATION_VERSION, VERSION, ParsingRule.EFT_DETAIL_DATA_LENGTH, null,
                        ParsingRule.EFT_DETAIL_DATA, xml("InitResponse", XmlTags.StatusMessage, "Ready", XmlTags.TransactionResultPending, resultPending)));
                break;
            case SetLogLevelRequest:
                // The level is the first data byte; any further bytes are ignored.
                logLevel = request.getData()[0];
                reply(code, Util.empty);
                break;
            case GetLogInfoRequest:
                // Cleared only after the reply is queued, so each line is handed over once.
                reply(code, build(ParsingRule.LOGGING_INFO_LENGTH, null, ParsingRule.LOGGING_INFO, log.toString()));
                log.setLength(0);
                break;
            case SaleRequest:
            case RefundRequest:
            case SaleReversalRequest:
            case RefundReversalRequest:
                transaction(request);
                break;
            case RecoverLostTransactionRequest:
                // Copied so adding RecoveredTransaction leaves lastResult unchanged; with no
                // earlier result a new one is made, which uses up a sequence number.
                Map<String, String> recovered = new LinkedHashMap<>(lastResult != null ? lastResult : result("RecoverLostTransaction", "0", null, null));
                recovered.put(XmlTags.RecoveredTransaction.getTag(), "true");
                financialReply(code, recovered);
                // Marks this reply for ACK counting but does not set resultPending.
                resultSent = sent;
                break;
            case FinancialInitialisationRequest:
                // Answered as an authorised result with amount "0", not stored in lastResult or
                // transactionIds.
                financialReply(code, result("FinancialInitialisation", "0", null, null));
                break;
            case SharedSecretChallengeRequest:
                byte[] rx = EftCommandParser.parseSharedSecretChallengeRequest(request);
                reply(code, EftCommandParser.buildSharedSecretChallengeResponse(getDevice().getEncryptedSharedSecret(), rx));
                break;
            case CommandRequest:
                // Only the root name is used: an xRequest root is answered as xResponse with fixed
                // fields, whatever its content, e.g. setParameterRequest gets
                // setParameterResponse.
                String root = Parser.xmlToMap(new String(request.getData(), getEncoding())).get("topLevelElement");
                reply(code, xml(root.replace("Request", "Response"), XmlTags.StatusMessage, "Success", XmlTags.SerialNumber, SERIAL,
                        XmlTags.ApplicationName, APPLICATION, XmlTags.ApplicationVersion, VERSION).getBytes(getEncoding()));
                break;
            case IdleStateRequest:
                // No transaction runs in the background, so a cancel gets only a status reply.
                reply(code, status("Nothing to cancel"));
                break;
            default:
                // Unsupported requests get no response, only a log line.
                note(LogLevel.Info, code.name() + " is not supported");
                break;
        }
    }

    /** Authorises the request, except a reversal of a transaction this reader did not make. */
    private void transaction(Frame request) {
        // Fields in request layout: currency, amount, card present, then the original id and XML,
        // each after its length.
        Map<String, Object> in = EftCommandParser.magicParser(Arrays.asList(ParsingRule.CURRENCY_CODE, ParsingRule.TRANS_AMOUNT,
                ParsingRule.CARD_PRESENT, ParsingRule.ORIG_TRANS_ID_LENGTH, ParsingRule.ORIG_TRANS_ID, ParsingRule.XML_DATA_LENGTH,
                ParsingRule.XML_DATA), request.getData());
        String type = request.getCode().name().replace("Request", "");
        // A blank original id counts as none, so sales and refunds skip the reversal check.
        String original = Util.isNotBlank((String) in.get(ParsingRule.ORIG_TRANS_ID.getName())) ? (String) in.get(ParsingRule.ORIG_TRANS_ID.getName()) : null;
        // A status frame is queued ahead of the result, as a processing notice.
        send(Frame.Code.IdleStateResponse, status("Processing " + type));
        Map<String, String> result = result(type, (String) in.get(ParsingRule.TRANS_AMOUNT.getName()), (String) in.get(ParsingRule.CURRENCY_CODE.getName()), original);
        // A reversal naming an id this reader did not issue is declined yet still gets a new id.
        if (original != null && !transactionIds.contains(original)) {
            result.put(ParsingRule.FINANCIAL_STATUS.getName(), FinancialStatus.DECLINED.getCode());
            result.put(XmlTags.StatusMessage.getTag(), "Declined: original transaction " + original + " not found");
        }
        result.put(ParsingRule.MERCHANT_RECEIPT_DATA.getName(), receipt(result, "MERCHANT COPY"));
        result.put(ParsingRule.CUSTOMER_RECEIPT_DATA.getName(), receipt(result, "CUSTOMER COPY"));
        // Recorded even for declines, so a later reversal naming a declined id is authorised.
        transactionIds.add(result.get(ParsingRule.TRANSACTION_ID.getName()));
        lastResult = result;
        note(LogLevel.Info, type + " " + result.get(XmlTags.RequestedAmount.getTag()) + " " + result.get(XmlTags.Currency.getTag())
                + ": " + result.get(XmlTags.StatusMessage.getTag()) + ", id " + result.get(ParsingRule.TRANSACTION_ID.getName()));
        financialReply(request.getCode(), result);
        // Set for every transaction and cleared in onEftEvent once acked reaches resultSent.
        resultPending = true;
        resultSent = sent;
    }

    private static Map<String, String> result(String type, String amount, String currency, String original) {
        Map<String, String> r = new LinkedHashMap<>();
        // Eight zero-padded digits, e.g. the third transaction gets 00000003, whose authorisation
        // code is 000003.
        String id = String.format(Locale.US, "%08d", ++sequence);
        r.put(ParsingRule.FINANCIAL_STATUS.getName(), FinancialStatus.AUTHORISED.getCode());
        r.put(ParsingRule.AUTHORISED_AMOUNT.getName(), amount);
        r.put(ParsingRule.TRANSACTION_ID.getName(), id);
        r.put(XmlTags.TransactionType.getTag(), type);
        r.put(XmlTags.StatusMessage.getTag(), "Authorised");
        r.put(XmlTags.RequestedAmount.getTag(), amount);
        r.put(XmlTags.TotalAmount.getTag(), amount);
        if (currency != null) r.put(XmlTags.Currency.getTag(), currency);
        if (original != null) r.put(XmlTags.OriginalEFTTransactionID.getTag(), original);
        r.put(XmlTags.AuthorisationCode.getTag(), id.substring(2));
        // Local time of this device.
        r.put(XmlTags.EFTTimestamp.getTag(), new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        r.put(XmlTags.SerialNumber.getTag(), SERIAL);
        r.put(XmlTags.ApplicationName.getTag(), APPLICATION);
        r.put(XmlTags.ApplicationVersion.getTag(), VERSION);
        return r;
    }

    private static String receipt(Map<String, String> r, String copy) {
        Currency currency = Currency.get(r.get(XmlTags.Currency.getTag()));
        String amount = r.get(XmlTags.RequestedAmount.getTag());
        // The amount is in minor units: "1234" with 2 fraction digits prints as 12.34 followed by
        // the alpha code; when Currency.get returns null the raw digits are printed.
        if (currency != null) amount = new BigDecimal(new BigInteger(amount), currency.getFractionDigits()).toPlainString() + " " + currency.getAlpha();
        return APPLICATION + " " + SERIAL + "\n" + r.get(XmlTags.TransactionType.getTag()) + " " + amount + "\n"
                + r.get(XmlTags.StatusMessage.getTag()) + "\nID " + r.get(ParsingRule.TRANSACTION_ID.getName()) + " "
                + r.get(XmlTags.EFTTimestamp.getTag()) + "\n" + copy + "\n";
    }

    /** A financial response: the binary fields, then the XML detail block with every other entry. */
    private void financialReply(Frame.Code code, Map<String, String> r) {
        // The copy keeps the result intact; removing the five binary fields leaves the XML entries
        // in insertion order.
        Map<String, String> detail = new LinkedHashMap<>(r);
        List<ParsingRule> fields = Arrays.asList(ParsingRule.FINANCIAL_STATUS, ParsingRule.AUTHORISED_AMOUNT, ParsingRule.TRANSACTION_ID,
                ParsingRule.MERCHANT_RECEIPT_DATA, ParsingRule.CUSTOMER_RECEIPT_DATA);
        for (ParsingRule f : fields) detail.remove(f.getName());
        // fields.get(i) follows the list above, so reordering that list changes which value fills
        // each slot.
        reply(code, build(ParsingRule.FINANCIAL_STATUS, r.get(fields.get(0).getName()), ParsingRule.AUTHORISED_AMOUNT, r.get(fields.get(1).getName()),
                ParsingRule.TRANSACTION_ID_LENGTH, null, ParsingRule.TRANSACTION_ID, r.get(fields.get(2).getName()),
                ParsingRule.MERCHANT_RECEIPT_LENGTH, null, ParsingRule.MERCHANT_RECEIPT_DATA, r.get(fields.get(3).getName()),
                ParsingRule.CUSTOMER_RECEIPT_LENGTH, null, ParsingRule.CUSTOMER_RECEIPT_DATA, r.get(fields.get(4).getName()),
                ParsingRule.EFT_DETAIL_DATA_LENGTH, null, ParsingRule.EFT_DETAIL_DATA, Parser.mapToXML("FinancialTransactionResponse", detail)));
    }

    private byte[] status(String message) {
        // CancelAllowed is always false here.
        return build(ParsingRule.EFT_DETAIL_DATA_LENGTH, null, ParsingRule.EFT_DETAIL_DATA,
                xml("StatusResponse", XmlTags.StatusMessage, message, XmlTags.CancelAllowed, false));
    }

    private void reply(Frame.Code request, byte[] data) {
        // Derived by name, e.g. SaleRequest gives SaleResponse; valueOf throws when no matching
        // constant exists.
        send(Frame.Code.valueOf(request.name().replace("Request", "Response")), data);
    }

    /** A frame for the host, in parts of at most BUFFER_SIZE bytes. */
    private void send(Frame.Code code, byte[] data) {
        // Each part, capped at BUFFER_SIZE, is queued as one chunk and counted in sent, which
        // transaction and recovery read right after to set resultSent.
        for (Frame part : new Frame(code, data, Frame.Status.EFT_SUCCESS, Frame.Type.SingleFrame).prepare(BUFFER_SIZE)) {
            lastSent = part.encapsulate();
            toHost.add(lastSent);
            sent++;
        }
    }

    /** Fields as rule/value pairs; index rules take null and get the length of the field after them. */
    private static byte[] build(Object... pairs) {
        List<BuildingRule> rules = new ArrayList<>();
        // Pairs are read two at a time, so the count must be even.
        for (int i = 0; i < pairs.length; i += 2) rules.add(new BuildingRule((ParsingRule) pairs[i], pairs[i + 1], true));
        return EftCommandParser.magicBuilder(rules);
    }

    private static String xml(String root, Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Insertion order is kept, so tags appear as passed; mapToXML turns the values into text.
        for (int i = 0; i < pairs.length; i += 2) map.put(((XmlTags) pairs[i]).getTag(), pairs[i + 1]);
        return Parser.mapToXML(root, map);
    }

    /** The reader's own log, kept at the level the host set and handed over by GetLogInfo. */
    private static void note(LogLevel level, String line) {
        // A line is kept when its level is at most the reader's, e.g. Full (2) is dropped at the
        // default Info (1).
        if (level.getLevel() <= logLevel) log.append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date())).append(' ').append(line).append('\n');
    }
}
