package com.braberix.api;

/** Outcome of a financial request; the FINANCIAL_STATUS field carries its 2-digit code (ISO 8583 response codes). */
public enum FinancialStatus {
    AUTHORISED("00"), DECLINED("05"), ERROR("96");

    private final String code;

    FinancialStatus(String code) {
        this.code = code;
    }

    String getCode() {
        return code;
    }

    /** The status of a code; ERROR when there is none, DECLINED for any other refusal. */
    static FinancialStatus get(String code) {
        if (Util.isBlank(code)) return ERROR;
        // One-digit codes are zero-padded: "5" gives DECLINED and "0" gives AUTHORISED. Any
        // unlisted code, e.g. "51", is DECLINED.
        String padded = code.length() < 2 ? "0" + code : code;
        for (FinancialStatus s : values()) if (s.code.equals(padded)) return s;
        return DECLINED;
    }
}
