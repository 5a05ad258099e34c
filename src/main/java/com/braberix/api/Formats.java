package com.braberix.api;

/**
 * Field formats. ALPHA: UTF-8 text, right-padded with spaces to a fixed width. NUMERIC: ASCII
 * digits, left-padded with zeros. BINARY: unsigned big-endian number, read back as its decimal
 * string.
 */
enum Formats {
    /**
     * Example: NUMERIC 42 in width 6 is "000042"; ALPHA "ab" in width 4 is "ab" followed by two
     * spaces.
     */
    ALPHA, NUMERIC, BINARY
}
