package com.quaberel.xwalk.modules.printer.driver;

/**
 * Zebra RW420 mobile printer, driven in its line-print mode with the generic driver's job format.
 */
public class ZebraRW420 extends GenericDriver {
    /**
     * All behaviour comes from GenericDriver; this class adds only the name.
     */
    public ZebraRW420() {
    }

    public ZebraRW420(String text) {
        super(text);
    }
}
