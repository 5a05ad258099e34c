package com.braberix.api;

/**
 * The fields of the card-reader messages: map key (the constant's name), fixed width in bytes
 * (0 for variable data, whose width comes from the index rule before it) and format. Index rules
 * (the *_LENGTH fields) hold the byte length of the field after them, as 2-byte binary.
 */
enum ParsingRule {
    COMM_BUFFER_SIZE(6, Formats.NUMERIC),
    SERIAL_NUMBER(16, Formats.ALPHA),
    PUBLIC_KEY_VER(8, Formats.ALPHA),
    EMV_PARAM_VER(8, Formats.ALPHA),
    GENERAL_PARAM_VER(8, Formats.ALPHA),
    MANUFACTURER_CODE(4, Formats.ALPHA),
    MODEL_CODE(8, Formats.ALPHA),
    APPLICATION_NAME(16, Formats.ALPHA),
    APPLICATION_VERSION(8, Formats.ALPHA),
    /**
     * Index rules are 2 bytes, so a variable field after one holds at most 65535 bytes.
     */
    EFT_DETAIL_DATA_LENGTH(2, Formats.BINARY, true),
    EFT_DETAIL_DATA(0, Formats.ALPHA),
    FINANCIAL_STATUS(2, Formats.NUMERIC),
    AUTHORISED_AMOUNT(12, Formats.NUMERIC),
    TRANSACTION_ID_LENGTH(2, Formats.BINARY, true),
    TRANSACTION_ID(0, Formats.ALPHA),
    MERCHANT_RECEIPT_LENGTH(2, Formats.BINARY, true),
    MERCHANT_RECEIPT_DATA(0, Formats.ALPHA),
    CUSTOMER_RECEIPT_LENGTH(2, Formats.BINARY, true),
    CUSTOMER_RECEIPT_DATA(0, Formats.ALPHA),
    LOGGING_INFO_LENGTH(2, Formats.BINARY, true),
    LOGGING_INFO(0, Formats.ALPHA),
    RANDOM_NUMBER_LENGTH(2, Formats.BINARY, true),
    Mx_INFO_LENGTH(2, Formats.BINARY, true),
    Mx_INFO_DATA(0, Formats.BINARY),
    Zx_INFO_LENGTH(2, Formats.BINARY, true),
    Zx_INFO_DATA(0, Formats.BINARY),
    CURRENCY_CODE(3, Formats.NUMERIC),
    /**
     * Twelve digits, so amounts above 999999999999 do not fit.
     */
    TRANS_AMOUNT(12, Formats.NUMERIC),
    CARD_PRESENT(1, Formats.NUMERIC),
    ORIG_TRANS_ID_LENGTH(2, Formats.BINARY, true),
    ORIG_TRANS_ID(0, Formats.ALPHA),
    XML_DATA_LENGTH(2, Formats.BINARY, true),
    XML_DATA(0, Formats.ALPHA);

    /**
     * 0 marks variable data, sized by the index rule before it.
     */
    private final int length;
    private final Formats format;
    private final boolean index;

    ParsingRule(int length, Formats format) {
        this(length, format, false);
    }

    ParsingRule(int length, Formats format, boolean index) {
        this.length = length;
        this.format = format;
        this.index = index;
    }

    /**
     * The map key is the constant's name. Renaming a constant changes the key used by HapiManager,
     * SimulationConnection and SignatureRequest.
     */
    String getName() {
        return name();
    }

    int getLength() {
        return length;
    }

    Formats getFormat() {
        return format;
    }

    boolean isIndex() {
        return index;
    }
}
