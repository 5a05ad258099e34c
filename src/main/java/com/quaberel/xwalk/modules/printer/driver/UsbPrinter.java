/*
 * Specialises the shared Printer base with fixed image settings and redirects its output into an
 * in-memory buffer, adding two extra line ends.
 */
package com.quaberel.xwalk.modules.printer.driver;

import com.quaberel.xwalk.modules.printer.Printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class UsbPrinter extends Printer {

    private static final boolean USE_SPACES_FOR_CENTERING_IMAGE = true;
    private static final int NUM_SPACES_BEFORE_IMAGE = 0;

    /**
     * Returned unchanged by getBitImageMode; the other constants are likewise exposed only through
     * the overrides below.
     */
    private static final byte[] SELECT_BIT_IMAGE_MODE = { 0x1B, 0x2A, 33 };
    private static final int IMAGE_NUM_ROWS = 3;
    /**
     * Used for both desired width and height, so the requested bitmap size is 250 by 250.
     */
    private static final int BITMAP_SIZE = 250;
    private static final int BLACK_LIMIT = 100;
    /**
     * Replaced on every printAll call, so callers must read it after one call and before the next.
     */
    public ByteArrayOutputStream mBos = null;

    // output is collected in mBos; the passed stream is not written to
    @Override
    public void printAll(OutputStream aOutputStream, String text, String encoding) throws IOException {

        mBos = new ByteArrayOutputStream();
        super.printAll(mBos, text, encoding);
        moreEolAtEnd(mBos);

    }

    protected void moreEolAtEnd(ByteArrayOutputStream mBos) throws IOException {
        writeEolToPrinter(mBos);
        writeEolToPrinter(mBos);
    }

    @Override
    protected byte[] getBitImageMode() {
        return SELECT_BIT_IMAGE_MODE;
    }

    @Override
    protected int blackLimit() {
        return BLACK_LIMIT;
    }

    @Override
    protected int getBitmapDesiredHeight() {
        return BITMAP_SIZE;
    }

    @Override
    protected int getBitmapDesiredWidth() {
        return BITMAP_SIZE;
    }

    @Override
    protected int imageNumRows() {
        return IMAGE_NUM_ROWS;
    }


    @Override
    protected int numSpacesBeforeImage() {
        return NUM_SPACES_BEFORE_IMAGE;
    }

    @Override
    protected boolean useSpacesForCenteringImage() {
        return USE_SPACES_FOR_CENTERING_IMAGE;
    }
}
