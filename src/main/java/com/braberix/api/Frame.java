package com.braberix.api;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One message, or one part of a message, of the card-reader protocol. On the wire a part is
 * DLE STX, the DLE-stuffed payload, DLE ETX (last or only part) or DLE ETB (more parts follow),
 * then a 2-byte CRC (Crypto.crc, big-endian, not stuffed) over the stuffed payload, DLE and end
 * marker. The payload of a first or only part starts with a header: the 4-character CODE, a
 * 4-character STATUS (4 hex digits, only for codes ending in RES) and the total data length of
 * the whole message as 6 ASCII digits. Continuation parts are data only.
 */
final class Frame {

    enum ControlCharacters {
        DLE(0x10), STX(0x02), ETX(0x03), ETB(0x17), ACK(0x06), NAK(0x15), EOT(0x04),
        /** Fourth character of every response code; a response carries a STATUS. */
        RES('R');

        /**
         * Two-byte control messages: DLE followed by ACK, NAK or EOT.
         */
        static final byte[] POSITIVE_ACK = {DLE.value, ACK.value}, NEGATIVE_ACK = {DLE.value, NAK.value}, SESSION_END = {DLE.value, EOT.value};

        private final byte value;

        ControlCharacters(int value) {
            this.value = (byte) value;
        }

        byte getByte() {
            return value;
        }
    }

    /** Request codes end in Q, response codes in R (RES). */
    enum Code {
        SharedSecretChallengeRequest("SSCQ"), SharedSecretChallengeResponse("SSCR"),
        GetLogInfoRequest("GLIQ"), GetLogInfoResponse("GLIR"),
        ResetLogInfoRequest("RLIQ"), ResetLogInfoResponse("RLIR"),
        SetLogLevelRequest("SLLQ"), SetLogLevelResponse("SLLR"),
        IdleStateRequest("IDLQ"), IdleStateResponse("IDLR"),
        InitialisationRequest("INIQ"), InitialisationResponse("INIR"),
        SaleRequest("SALQ"), SaleResponse("SALR"),
        RefundRequest("REFQ"), RefundResponse("REFR"),
        SaleReversalRequest("SRVQ"), SaleReversalResponse("SRVR"),
        RefundReversalRequest("RRVQ"), RefundReversalResponse("RRVR"),
        FinancialInitialisationRequest("FINQ"), FinancialInitialisationResponse("FINR"),
        RecoverLostTransactionRequest("RLTQ"), RecoverLostTransactionResponse("RLTR"),
        ConnectRequest("CONQ"), ConnectResponse("CONR"),
        SendRequest("SNDQ"), SendResponse("SNDR"),
        ReceiveRequest("RCVQ"), ReceiveResponse("RCVR"),
        DisconnectRequest("DISQ"), DisconnectRequest2("DHSQ"), DisconnectResponse("DISR"),
        PostRequest("PSTQ"),
        SignatureRequired("SIGQ"), SignatureRequiredResponse("SIGR"),
        CommandRequest("CMDQ"), CommandResponse("CMDR"),
        /**
         * getCode never returns Unknown by matching, so an empty string still maps to Unknown;
         * isResponse is false for it.
         */
        Unknown("");

        private final String code;

        Code(String code) {
            this.code = code;
        }

        String getCode() {
            return code;
        }

        boolean isResponse() {
            // The char is compared with the byte value of 'R'.
            return code.length() == 4 && code.charAt(3) == ControlCharacters.RES.getByte();
        }

        static Code getCode(String code) {
            for (Code c : values()) {
                if (c != Unknown && c.code.equals(code)) return c;
            }
            return Unknown;
        }
    }

    /** Status of a response, written as 4 hex digits. */
    enum Status {
        EFT_SUCCESS(0x0000), EFT_PROCESSING_ERROR(0x0001), EFT_RECEIVING_ERROR(0x0002), EFT_SENDING_ERROR(0x0003),
        EFT_CONNECT_ERROR(0x0004), EFT_INVALID_SIGNATURE(0x0005), EFT_SHARED_SECRET_INVALID(0x0006), Unknown(0xFFFF);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        static Status getStatus(int value) {
            for (Status s : values()) {
                if (s.value == value) return s;
            }
            return Unknown;
        }

        static Status getStatus(byte[] status) {
            try {
                // Takes 4 ASCII hex digits, e.g. "0005" gives EFT_INVALID_SIGNATURE. Text that is
                // not hex, or a value not listed, gives Unknown.
                return getStatus(Integer.parseInt(new String(status, StandardCharsets.US_ASCII), 16));
            } catch (NumberFormatException e) {
                return Unknown;
            }
        }
    }

    /**
     * SingleFrame and MultipartBody carry the header; the continuation types do not. MultipartBody
     * and ContinuationBody end in ETB because more parts follow.
     */
    enum Type {
        SingleFrame, MultipartBody, ContinuationBody, ContinuationEnd
    }

    /**
     * 10 = 4-character code + 6-digit length. Responses add 4 status digits, making 14.
     */
    private static final int HEADER_LENGTH = 10, STATUS_LENGTH = 4;

    private final Code code;
    /**
     * Not final: appendData grows it as continuation parts arrive.
     */
    private byte[] data;
    private final Status status;
    private final Type type;
    /**
     * The total data length from the header. validateLength compares it with data once every part
     * has been appended.
     */
    private final int validationLength;

    Frame(Code code, byte[] data, Status status, Type type, int validationLength) {
        this.code = code;
        this.data = data;
        this.status = status;
        this.type = type;
        this.validationLength = validationLength;
    }

    Frame(Code code, byte[] data, Status status, Type type) {
        this(code, data, status, type, data.length);
    }

    Frame(Code code, byte[] data) {
        // Requests carry no status. A response built this way would send FFFF.
        this(code, data, Status.Unknown, Type.SingleFrame);
    }

    Code getCode() {
        return code;
    }

    byte[] getData() {
        return data;
    }

    Status getStatus() {
        return status;
    }

    int getValidationLength() {
        return validationLength;
    }

    void appendData(byte[] more) {
        byte[] joined = Arrays.copyOf(data, data.length + more.length);
        System.arraycopy(more, 0, joined, data.length, more.length);
        data = joined;
    }

    /** True when more parts follow this one (it ends in ETB). */
    boolean isMultipart() {
        return type == Type.MultipartBody || type == Type.ContinuationBody;
    }

    boolean validateLength() {
        return data.length == validationLength;
    }

    /**
     * Splits the message into parts whose unstuffed payload (header included) is at most
     * maxFrameSize bytes. Every part carries the total data length as its validation length.
     */
    List<Frame> prepare(int maxFrameSize) {
        List<Frame> parts = new ArrayList<>();
        // The header counts only against the first part's size. maxFrameSize must exceed 10 (14
        // for responses), or no data fits in the first part.
        int header = HEADER_LENGTH + (code.isResponse() ? STATUS_LENGTH : 0), offset = 0;
        do {
            // Example: a 250-byte request with maxFrameSize 100 splits into 90, 100 and 60 bytes:
            // MultipartBody, ContinuationBody, ContinuationEnd.
            int n = Math.min(data.length - offset, maxFrameSize - (offset == 0 ? header : 0));
            // Empty data still gives one SingleFrame with no data, because the loop body runs
            // once.
            boolean last = offset + n >= data.length;
            Type t = offset == 0 ? (last ? Type.SingleFrame : Type.MultipartBody) : (last ? Type.ContinuationEnd : Type.ContinuationBody);
            parts.add(new Frame(code, Arrays.copyOfRange(data, offset, offset + n), status, t, data.length));
            offset += n;
        } while (offset < data.length);
        return parts;
    }

    /** The bytes of this part as written on the wire. */
    byte[] encapsulate() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        if (type == Type.SingleFrame || type == Type.MultipartBody) {
            put(payload, code.getCode().getBytes(StandardCharsets.US_ASCII));
            if (code.isResponse()) {
                // Four uppercase hex digits, e.g. EFT_CONNECT_ERROR is "0004".
                put(payload, String.format(Locale.US, "%04X", status.getValue()).getBytes(StandardCharsets.US_ASCII));
            }
            // The total length, e.g. 1234 is "001234". %06d pads but never cuts, so the 6 digits
            // hold for totals up to 999999.
            put(payload, String.format(Locale.US, "%06d", validationLength).getBytes(StandardCharsets.US_ASCII));
        }
        put(payload, data);
        byte dle = ControlCharacters.DLE.getByte();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(dle);
        out.write(ControlCharacters.STX.getByte());
        // Each DLE in the payload is doubled so it cannot be read as the start of DLE ETX or DLE
        // ETB. Example: 41 10 42 goes out as 41 10 10 42.
        for (byte b : payload.toByteArray()) {
            out.write(b);
            if (b == dle) out.write(dle);
        }
        // The closing DLE and end marker are not stuffed.
        out.write(dle);
        out.write((isMultipart() ? ControlCharacters.ETB : ControlCharacters.ETX).getByte());
        byte[] framed = out.toByteArray();
        // The CRC starts at offset 2: it skips DLE STX and covers the stuffed payload, DLE and end
        // marker. Its own two bytes are not stuffed.
        put(out, Util.intToBinary(Crypto.crc(framed, 2, framed.length - 2), 2));
        return out.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
