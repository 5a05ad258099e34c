package com.braberix.api;

import java.util.Map;

/** The card reader asks the merchant to check the cardholder's signature on the merchant receipt. */
public final class SignatureRequest {
    /**
     * Kept as given, not copied. Binary fields are keyed by ParsingRule and XML fields by XmlTags.
     */
    private final Map<String, ?> map;

    SignatureRequest(Map<String, ?> map) {
        this.map = map;
    }

    /** Seconds the card reader waits for the answer, or null. */
    public String getTimeout() {
        return StatusInfo.text(map, XmlTags.SignatureTimeout);
    }

    public String getMerchantReceipt() {
        // Looked up under the binary field's rule, while the timeout uses an XML tag.
        return StatusInfo.text(map, ParsingRule.MERCHANT_RECEIPT_DATA);
    }
}
