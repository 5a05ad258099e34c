package com.braberix.api;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for the binary fields; not instantiable.
 */
final class Util {
    static final byte[] empty = new byte[0];
    /** Charset of every ALPHA field. */
    static final Charset TEXT = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Util() {
    }

    /** Reads up to length bytes; fewer when the stream ends first. */
    static byte[] readBytes(ByteArrayInputStream is, int length) {
        byte[] bytes = new byte[length];
        // read gives -1 at end of stream. Clamping to 0 turns an exhausted stream into an empty
        // array.
        int read = Math.max(0, is.read(bytes, 0, length));
        return read == length ? bytes : Arrays.copyOf(bytes, read);
    }

    static int binaryToInt(byte[] bytes) {
        int value = 0;
        // Big-endian. Only the last four bytes survive, and a top bit set makes it negative.
        // Example: {0x01,0x02} gives 258.
        for (byte b : bytes) value = (value << 8) | (b & 0xFF);
        return value;
    }

    static byte[] intToBinary(int value, int length) {
        byte[] bytes = new byte[length];
        // Big-endian; bits above length bytes are dropped. Example: 258 in 2 bytes gives
        // {0x01,0x02}.
        for (int i = length - 1; i >= 0; i--, value >>>= 8) bytes[i] = (byte) value;
        return bytes;
    }

    /** Reads a field and gives its text: ALPHA without its padding, NUMERIC without leading zeros, BINARY in decimal. */
    static String readFromStream(ByteArrayInputStream is, int length, Formats format) {
        byte[] bytes = readBytes(is, length);
        switch (format) {
            case BINARY:
                // An empty read gives "", not "0".
                return bytes.length == 0 ? "" : String.valueOf(binaryToInt(bytes));
            case NUMERIC:
                // The lookahead keeps one zero: "000" gives "0", "00120" gives "120".
                return new String(bytes, TEXT).trim().replaceFirst("^0+(?=.)", "");
            default:
                // Only trailing spaces go; leading spaces stay.
                return new String(bytes, TEXT).replaceFirst(" +$", "");
        }
    }

    /**
     * Writes a field. Length 0 writes the value as it is; otherwise the value is padded to the
     * width, and a value wider than the field, or not a number for NUMERIC and BINARY, throws
     * IllegalArgumentException.
     */
    static byte[] formatData(Formats format, int length, String data) {
        if (format == Formats.BINARY) {
            long value = Long.parseLong(data);
            // 256 in 1 byte throws. Negative values fail this check for every length under 8, and
            // length 0 accepts only 0.
            if (length < 8 && value >>> (8 * length) != 0) throw new IllegalArgumentException(data + " does not fit " + length + " bytes");
            return intToBinary((int) value, length);
        }
        // Digits only, empty included; a sign or space throws.
        if (format == Formats.NUMERIC && !data.matches("\\d*")) throw new IllegalArgumentException("Not a number: " + data);
        byte[] bytes = data.getBytes(TEXT);
        if (length == 0) return bytes;
        if (bytes.length > length) throw new IllegalArgumentException(data + " is wider than " + length);
        byte[] out = new byte[length];
        int pad = length - bytes.length;
        // Width counts UTF-8 bytes, not chars. NUMERIC pads zeros on the left ("42" in 5 gives
        // "00042"); others pad spaces on the right.
        if (format == Formats.NUMERIC) {
            Arrays.fill(out, 0, pad, (byte) '0');
            System.arraycopy(bytes, 0, out, pad, bytes.length);
        } else {
            System.arraycopy(bytes, 0, out, 0, bytes.length);
            Arrays.fill(out, bytes.length, length, (byte) ' ');
        }
        return out;
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    static Map<String, Object> simpleDataMap(Object data) {
        Map<String, Object> map = new HashMap<>();
        map.put("data", data);
        return map;
    }

    static String bytesToHexString(byte[] bytes) {
        return bytesToHexString(bytes, 0, bytes.length);
    }

    static String bytesToHexString(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // Uppercase, two chars a byte. The mask stops negative bytes from sign-extending.
        for (int i = offset; i < offset + length; i++) sb.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
        return sb.toString();
    }

    static byte[] hexToBytes(String hex) {
        if (hex == null) return empty;
        // An odd length drops the last digit. Null gives the shared empty array, which must not be
        // written to.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** Packed BCD, two digits a byte, most significant first: 20240131120000 gives 7 bytes. */
    static byte[] longToBcd(long value, int length) {
        byte[] bytes = new byte[length];
        // Each byte takes the last two decimal digits, then the value drops them. Example: 1234 in
        // 3 bytes gives 0x00 0x12 0x34; digits beyond 2*length are lost.
        for (int i = length - 1; i >= 0; i--, value /= 100) bytes[i] = (byte) (((value / 10) % 10) << 4 | (value % 10));
        return bytes;
    }

    /** ASCII digits to a number; other bytes (such as the zeros of a part without header) are skipped. */
    static int asciiBytesToInt(byte[] bytes) {
        int value = 0;
        // Example: "0012" gives 12. There is no overflow check.
        for (byte b : bytes) if (b >= '0' && b <= '9') value = value * 10 + (b - '0');
        return value;
    }

    /** CARD_PRESENT on the wire: 0 only for "false", otherwise 1 (a card is present by default). */
    static String getSendableCardPresent(String cardPresent) {
        return "false".equalsIgnoreCase(cardPresent) ? "0" : "1";
    }

    static Map<String, Object> InvalidFinResponse() {
        return failedResult("Invalid financial response from the card reader");
    }

    static Map<String, Object> InvalidSSResult() {
        return failedResult("The card reader does not share our secret");
    }

    static Map<String, Object> tamperedCardReader() {
        return failedResult("The card reader failed to authenticate itself");
    }

    /**
     * Reads like a financial result with status ERROR, with the message in both the status and
     * error fields.
     */
    private static Map<String, Object> failedResult(String message) {
        Map<String, Object> map = new HashMap<>();
        map.put(ParsingRule.FINANCIAL_STATUS.getName(), FinancialStatus.ERROR.getCode());
        map.put(XmlTags.StatusMessage.getTag(), message);
        map.put(XmlTags.ErrorMessage.getTag(), message);
        return map;
    }
}
