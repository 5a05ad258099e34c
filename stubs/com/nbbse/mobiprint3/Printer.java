/*
 * Stand-in for the handheld printer SDK's com.nbbse.mobiprint3.Printer (a device library, not
 * served by any registry here). It keeps what it is asked to print, in order, so a run can read
 * it back; the status a run sets is what getPrinterStatus reports (1 = ready).
 */
package com.nbbse.mobiprint3;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Printer {
    private static final Printer INSTANCE = new Printer();

    public final List<Object> printed = new ArrayList<>();
    public int status = 1;

    public static Printer getInstance() {
        return INSTANCE;
    }

    public void printText(String text) {
        printed.add(text);
    }

    public void printBitmap(Bitmap bitmap) {
        printed.add(bitmap);
    }

    public int getPrinterStatus() {
        return status;
    }
}
