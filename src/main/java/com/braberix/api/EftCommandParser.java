/*
 * Converts between the byte payloads of card-reader frames and Java values. Most parse methods
 * list ParsingRule fields in wire order and pass them to magicParser, which walks one
 * ByteArrayInputStream so each field starts where the previous one ended. When the fields end in
 * EFT detail data, that XML text is flattened into the same map. Host and shared-secret frames are
 * read by hand with the Util stream helpers. Build methods go the other way: they list
 * BuildingRule fields for magicBuilder, which writes each length prefix just before the field it
 * measures, and some prepend a timestamp or a random-number block.
 */
package com.braberix.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Raw Map types are used throughout, so their unchecked puts and returns are silenced class-wide.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
class EftCommandParser {

    // Holds only static methods and cannot be instantiated.
    private EftCommandParser() {
    }

    // Reads nine fixed fields, then a length-prefixed XML block. XML keys are merged last, so a
    // tag whose name equals a field name overwrites that field's value.
    public static Map parseInitialisationResponse(Frame frame) {

        List<ParsingRule> rules = new ArrayList<>();

        rules.add(ParsingRule.COMM_BUFFER_SIZE);
        rules.add(ParsingRule.SERIAL_NUMBER);
        rules.add(ParsingRule.PUBLIC_KEY_VER);
        rules.add(ParsingRule.EMV_PARAM_VER);
        rules.add(ParsingRule.GENERAL_PARAM_VER);
        rules.add(ParsingRule.MANUFACTURER_CODE);
        rules.add(ParsingRule.MODEL_CODE);
        rules.add(ParsingRule.APPLICATION_NAME);
        rules.add(ParsingRule.APPLICATION_VERSION);
        rules.add(ParsingRule.EFT_DETAIL_DATA_LENGTH);
        rules.add(ParsingRule.EFT_DETAIL_DATA);

        byte[] input = frame.getData();

        Map outMap = magicParser(rules, input);
        // Blank detail data skips XML conversion, but the raw string stays in the map under its
        // own rule name either way.
        String data = outMap.get(ParsingRule.EFT_DETAIL_DATA.getName()).toString();
        if (Util.isNotBlank(data)) {
            outMap.putAll(Parser.xmlToMap(data));
        }

        // Adding a fixed status code to the output
        outMap.put(XmlTags.StatusCode.getTag(), "39321");

        return outMap;
    }

    // The idle frame carries only the length-prefixed detail XML.
    public static Map parseIdleResponse(Frame frame) {

        List<ParsingRule> rules = new ArrayList<>();

        rules.add(ParsingRule.EFT_DETAIL_DATA_LENGTH);
        rules.add(ParsingRule.EFT_DETAIL_DATA);

        byte[] input = frame.getData();

        Map outMap = magicParser(rules, input);
        String data = outMap.get(ParsingRule.EFT_DETAIL_DATA.getName()).toString();
        if (Util.isNotBlank(data)) {
            outMap.putAll(Parser.xmlToMap(data));
        }

        return outMap;
    }

    // Status and amount come first at fixed widths, then three length-prefixed blocks (transaction
    // id, merchant receipt, customer receipt) and finally the detail XML. Each length rule sets
    // the width of only the field right after it.
    public static Map parseFinancialResponse(Frame frame) {

        List<ParsingRule> rules = new ArrayList<>();

        rules.add(ParsingRule.FINANCIAL_STATUS);
        rules.add(ParsingRule.AUTHORISED_AMOUNT);
        rules.add(ParsingRule.TRANSACTION_ID_LENGTH);
        rules.add(ParsingRule.TRANSACTION_ID);
        rules.add(ParsingRule.MERCHANT_RECEIPT_LENGTH);
        rules.add(ParsingRule.MERCHANT_RECEIPT_DATA);
        rules.add(ParsingRule.CUSTOMER_RECEIPT_LENGTH);
        rules.add(ParsingRule.CUSTOMER_RECEIPT_DATA);
        rules.add(ParsingRule.EFT_DETAIL_DATA_LENGTH);
        rules.add(ParsingRule.EFT_DETAIL_DATA);

        byte[] input = frame.getData();

        Map outMap = magicParser(rules, input);

        String data = outMap.get(ParsingRule.EFT_DETAIL_DATA.getName()).toString();
        if (Util.isNotBlank(data)) {
            outMap.putAll(Parser.xmlToMap(data));
        }

        return outMap;
    }

    // Layout: a one-byte host-name length, the name, two transport bytes kept as a binary-format
    // string, and a two-byte timeout in seconds. The timeout is scaled by 1000, so 30 becomes
    // 30000 for the Device, and the connection method is always HTTPS whatever the transport bytes
    // hold.
    public static Device parseHostConnect(Frame frame) {

        byte[] input = frame.getData();
        ByteArrayInputStream is = new ByteArrayInputStream(input);
        int hostNameLen = Util.binaryToInt(Util.readBytes(is, 1));
        String hostName = Util.readFromStream(is, hostNameLen, Formats.ALPHA);
        String transport = Util.readFromStream(is, 2, Formats.BINARY);
        int timeOut = Util.binaryToInt(Util.readBytes(is, 2));
        return new Device("BureauConnection", hostName, transport, ConnectionMethod.HTTPS, timeOut * 1000);
    }

    // Layout: a two-byte host timeout in seconds (hostRefId, read as HostData's timeout), a
    // two-byte payload length, then that many payload bytes.
    public static HostData parseHostSend(Frame frame) {

        ByteArrayInputStream is = new ByteArrayInputStream(frame.getData());

        int hostRefId = Util.binaryToInt(Util.readBytes(is, 2));
        int dataLen = Util.binaryToInt(Util.readBytes(is, 2));
        byte[] data = Util.readBytes(is, dataLen);
        return new HostData(hostRefId, data);
    }

    // The two id lengths and the payload length all come before the id strings, so both strings
    // must be read before the payload. PostData reads them as (timeout in seconds, main host, main
    // port, backup host, backup port, data): the id strings are the host names, the tags their ports.
    public static PostData parseHostPost(Frame frame) {

        ByteArrayInputStream is = new ByteArrayInputStream(frame.getData());
        // Each tag is two raw bytes rendered in binary format rather than decoded as a number.
        String merchantReceiptTag = Util.readFromStream(is, 2, Formats.BINARY);
        String customerReceiptTag = Util.readFromStream(is, 2, Formats.BINARY);
        int postHostRefId = Util.binaryToInt(Util.readBytes(is, 2));
        int merchantIdLen = Util.binaryToInt(Util.readBytes(is, 1));
        int terminalIdLen = Util.binaryToInt(Util.readBytes(is, 1));
        int dataLen = Util.binaryToInt(Util.readBytes(is, 2));
        String merchantId = Util.readFromStream(is, merchantIdLen, Formats.ALPHA);
        String terminalId = Util.readFromStream(is, terminalIdLen, Formats.ALPHA);
        byte[] data = Util.readBytes(is, dataLen);

        return new PostData(postHostRefId, merchantId, merchantReceiptTag, terminalId, customerReceiptTag, data);
    }

    // Holds the two status bytes in the HostData payload slot, read ahead of the two-byte timeout.
    public static HostData parseHostReceive(Frame frame) {

        ByteArrayInputStream is = new ByteArrayInputStream(frame.getData());

        byte[] status = Util.readBytes(is, 2);
        int hostRefId = Util.binaryToInt(Util.readBytes(is, 2));

        return new HostData(hostRefId, status);
    }

    // Merchant receipt for signing, followed by the detail XML.
    public static Map parseSignatureRequest(Frame frame) {

        List<ParsingRule> rules = new ArrayList<>();

        rules.add(ParsingRule.MERCHANT_RECEIPT_LENGTH);
        rules.add(ParsingRule.MERCHANT_RECEIPT_DATA);
        rules.add(ParsingRule.EFT_DETAIL_DATA_LENGTH);
        rules.add(ParsingRule.EFT_DETAIL_DATA);

        byte[] input = frame.getData();

        Map outMap = magicParser(rules, input);
        String data = outMap.get(ParsingRule.EFT_DETAIL_DATA.getName()).toString();
        if (Util.isNotBlank(data)) {
            outMap.putAll(Parser.xmlToMap(data));
        }

        return outMap;
    }

    // Only the logging text is returned; the length rule just sizes it.
    public static String parseLogResponse(Frame frame) {

        List<ParsingRule> rules = new ArrayList<>();
        rules.add(ParsingRule.LOGGING_INFO_LENGTH);
        rules.add(ParsingRule.LOGGING_INFO);

        byte[] input = frame.getData();

        Map outMap = magicParser(rules, input);
        return outMap.get(ParsingRule.LOGGING_INFO.getName()).toString();
    }

    // Here the status code comes from the frame's own status value. It is put after the XML merge,
    // so it replaces any StatusCode tag the XML carried.
    public static Map parseEventInfoResponse(Frame frame) {

        List<ParsingRule> rules = new ArrayList<>();

        rules.add(ParsingRule.EFT_DETAIL_DATA_LENGTH);
        rules.add(ParsingRule.EFT_DETAIL_DATA);

        byte[] input = frame.getData();

        Map outMap = magicParser(rules, input);

        String data = outMap.get(ParsingRule.EFT_DETAIL_DATA.getName()).toString();
        if (Util.isNotBlank(data)) {
            outMap.putAll(Parser.xmlToMap(data));
        }

        outMap.put(XmlTags.StatusCode.getTag(), String.valueOf(frame.getStatus().getValue()));

        return outMap;
    }

    // Returns only the Rx bytes: a prefix whose width comes from RANDOM_NUMBER_LENGTH, then that
    // many bytes. This is the same prefix that buildSharedSecretChallengeRequest writes.
    public static byte[] parseSharedSecretChallengeRequest(Frame frame) {
        ByteArrayInputStream is = new ByteArrayInputStream(frame.getData());

        int RxLength = Util.binaryToInt(Util.readBytes(is, ParsingRule.RANDOM_NUMBER_LENGTH.getLength()));
        return Util.readBytes(is, RxLength);
    }

    // Reads two length-prefixed blocks, Mx then Zx, and stores them as raw byte arrays rather than
    // strings, keyed by the data rules' names.
    public static Map parseSharedSecretChallengeResponse(Frame frame) {
        Map output = new HashMap<>();

        ByteArrayInputStream is = new ByteArrayInputStream(frame.getData());

        int MxLength = Util.binaryToInt(Util.readBytes(is, ParsingRule.Mx_INFO_LENGTH.getLength()));
        byte[] Mx = Util.readBytes(is, MxLength);

        int ZxLength = Util.binaryToInt(Util.readBytes(is, ParsingRule.Zx_INFO_LENGTH.getLength()));
        byte[] Zx = Util.readBytes(is, ZxLength);

        output.put(ParsingRule.Mx_INFO_DATA.getName(), Mx);
        output.put(ParsingRule.Zx_INFO_DATA.getName(), Zx);

        return output;
    }

    // An index rule reads a length and holds it for the next non-index rule, which then reads that
    // many bytes instead of its own fixed length. The held value is cleared at once, so it sizes
    // one field only. If the index bytes decode to 12, the next field reads 12 bytes; if they
    // decode to 0, that field falls back to its rule's fixed length. Values are stored by rule
    // name, so a repeated rule keeps only its last value.
    public static Map<String, Object> magicParser(List<ParsingRule> parsingRules, byte[] message) {
        Map<String, Object> messageMap = new HashMap<>();
        ByteArrayInputStream is = new ByteArrayInputStream(message);
        int inputLength = 0;
        for (ParsingRule parsingRule : parsingRules) {
            if (parsingRule.isIndex()) {
                inputLength = Util.binaryToInt(Util.readBytes(is, parsingRule.getLength()));
            } else {
                int length = parsingRule.getLength();
                if (inputLength != 0) {
                    length = inputLength;
                    inputLength = 0;
                }
                Object value = Util.readFromStream(is, length, parsingRule.getFormat());
                messageMap.put(parsingRule.getName(), value);
            }
        }
        return messageMap;
    }

    // An index rule writes nothing by itself. It is held until the next non-index rule is
    // formatted, and then its length field is written, carrying that buffer's byte count, just
    // before the buffer. A rule with null data keeps the Util.empty buffer, and a held prefix
    // records that buffer's length. An index rule with nothing after it is never written, and an
    // empty list gives an empty array. A write failure is logged and the loop moves on to the next
    // rule.
    public static byte[] magicBuilder(List<BuildingRule> buildingRules) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ParsingRule indexRule = null;
        for (BuildingRule buildingRule : buildingRules) {
            byte[] buffer = Util.empty;
            if (buildingRule.getRule().isIndex()) {
                indexRule = buildingRule.getRule();
                continue;
            } else {
                if (buildingRule.getData() != null) {
                    buffer = Util.formatData(buildingRule.getRule().getFormat(), buildingRule.getRule().getLength(), buildingRule.getData().toString());
                }
            }
            try {
                if (indexRule != null) {
                    os.write(Util.formatData(indexRule.getFormat(), indexRule.getLength(), String.valueOf(buffer.length)));
                    indexRule = null;
                }
                os.write(buffer);
            } catch (IOException e) {
                Logger.Log("Error in magicBuilder " + e.getMessage());
            }
        }
        return os.toByteArray();
    }

    // Fixed-field keys are removed from input, which changes the caller's map. Each null-data
    // length rule is filled in by magicBuilder with the size of the field after it. The
    // card-present value goes through Util.getSendableCardPresent before encoding.
    public static byte[] buildTransactionRequest(Map input) {
        List<BuildingRule> buildingRules = new ArrayList<>();

        buildingRules.add(new BuildingRule(ParsingRule.CURRENCY_CODE, input.remove(ParsingRule.CURRENCY_CODE.getName()), true));
        buildingRules.add(new BuildingRule(ParsingRule.TRANS_AMOUNT, input.remove(ParsingRule.TRANS_AMOUNT.getName()), true));
        buildingRules.add(new BuildingRule(ParsingRule.CARD_PRESENT,
                Util.getSendableCardPresent((String) input.remove(ParsingRule.CARD_PRESENT.getName())), true));
        buildingRules.add(new BuildingRule(ParsingRule.ORIG_TRANS_ID_LENGTH, null, true));
        buildingRules.add(new BuildingRule(ParsingRule.ORIG_TRANS_ID, input.remove(ParsingRule.ORIG_TRANS_ID.getName()), true));
        buildingRules.add(new BuildingRule(ParsingRule.XML_DATA_LENGTH, null, true));

        // This has to come after the removals above, so that only the leftover keys become
        // children of FinancialTransactionRequest.
        String xmlString = Parser.mapToXML("FinancialTransactionRequest", input);
        buildingRules.add(new BuildingRule(ParsingRule.XML_DATA, xmlString, false));
        return magicBuilder(buildingRules);
    }

    // An empty rule list, so the request has no payload bytes.
    public static byte[] buildIdleStateRequest() {
        return magicBuilder(new ArrayList<>());
    }

    // Uses the hex-decoded shared secret as the HMAC key over Rx, then writes Mx and Zx each
    // behind a two-byte length, in the same Mx-then-Zx order that
    // parseSharedSecretChallengeResponse reads. On any exception it logs and returns what was
    // already written, which may be empty or a partial layout.
    public static byte[] buildSharedSecretChallengeResponse(String sharedSecret, byte[] RxData) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        byte[] secretKey = Util.hexToBytes(sharedSecret);

        try {
            Crypto.SecretHolder computedSecret = Crypto.hmac(secretKey, RxData);

            int MxLength = computedSecret.mx.length;
            int ZxLength = computedSecret.zx.length;

            os.write(Util.intToBinary(MxLength, 2));
            os.write(computedSecret.mx);
            os.write(Util.intToBinary(ZxLength, 2));
            os.write(computedSecret.zx);

        } catch (Exception e) {
            Logger.Log("Unable to create secretChallenge " + e.getMessage());
        }

        return os.toByteArray();
    }

    // Writes the Rx length at RANDOM_NUMBER_LENGTH width, the Rx bytes, then a length-prefixed
    // SharedSecretRequest XML with no child entries. A write failure prints the trace and returns
    // the bytes written so far.
    public static byte[] buildSharedSecretChallengeRequest(byte[] Rx) {
        List<BuildingRule> buildingRules = new ArrayList<>();

        buildingRules.add(new BuildingRule(ParsingRule.XML_DATA_LENGTH, null, true));

        String xmlString = Parser.mapToXML("SharedSecretRequest", new HashMap<>());
        buildingRules.add(new BuildingRule(ParsingRule.XML_DATA, xmlString, false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Util.intToBinary(Rx.length, ParsingRule.RANDOM_NUMBER_LENGTH.getLength()));
            out.write(Rx);
            out.write(magicBuilder(buildingRules));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    // Always starts with the local-clock time as yyyyMMddHHmmss, whose 14 digits Util.longToBcd
    // packs into 7 bytes. The XML block follows only when version is non-blank; otherwise the
    // payload is the timestamp alone. The XML carries comBufSize, the version prefixed with v, and
    // PostEnabled only when doPostProcessing is true.
    public static byte[] buildInitRequest(final String version, String comBufSize, boolean doPostProcessing) {
        List<BuildingRule> buildingRules = new ArrayList<>();
        if (Util.isNotBlank(version)) {
            String xmlString = MessageFormat.format(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                            "<InitRequest><ComBufSize>{0}</ComBufSize>" +
                            "<SDKName>android</SDKName>" +
                            "<SDKVersion>v{1}</SDKVersion>{2}" +
                            "</InitRequest>",
                    comBufSize,
                    version,
                    (doPostProcessing) ? "<PostEnabled>1</PostEnabled>" : ""
            );

            Logger.Log(LogLevel.Debug, "xml_string: " + xmlString);
            buildingRules.add(new BuildingRule(ParsingRule.XML_DATA_LENGTH, null, true));
            buildingRules.add(new BuildingRule(ParsingRule.XML_DATA, xmlString, false));
        }

        final SimpleDateFormat currentDateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String timeStamp = currentDateFormatter.format(new Date());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Util.longToBcd(Long.parseLong(timeStamp), 7), 0, 7);
            out.write(magicBuilder(buildingRules));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
