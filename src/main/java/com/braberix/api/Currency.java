/*
 * Holds each supported currency's numeric code, symbol, minor-unit digit count and name, and finds
 * a currency from a code string.
 */
package com.braberix.api;

/** Currencies with their ISO 4217 numeric code, which CURRENCY_CODE carries. */
public enum Currency {
    HRK(191, "kn", 2, "Croatian kuna");

    private final int code;
    private final String symbol;
    private final int fractionDigits;
    private final String name;

    Currency(int code, String symbol, int fractionDigits, String name) {
        this.code = code;
        this.symbol = symbol;
        this.fractionDigits = fractionDigits;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getSymbol() {
        return symbol;
    }

    public int getFractionDigits() {
        return fractionDigits;
    }

    public String getAlpha() {
        return name();
    }

    public String getName() {
        return name;
    }

    /**
     * Zero-pads the numeric code to three digits: 191 gives "191", and a code of 8 would give
     * "008".
     */
    public String getSendableCurrencyCode() {
        return String.format(java.util.Locale.US, "%03d", code);
    }

    /** The currency of a numeric or alphabetic code, or null. */
    static Currency get(String code) {
        // Accepts the alphabetic name (HRK), the three-digit padded code or the unpadded number,
        // so "191" passes both of the last two tests; anything else, null included, gives null.
        for (Currency c : values()) if (c.name().equals(code) || c.getSendableCurrencyCode().equals(code) || String.valueOf(c.code).equals(code)) return c;
        return null;
    }
}
