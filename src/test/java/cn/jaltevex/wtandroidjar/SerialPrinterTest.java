/*
 * Sends a fixed sequence of calls to a Printer over a Pty and compares every byte the port
 * receives. It also checks that the paper status is true only for the reply 12.
 */
package cn.jaltevex.wtandroidjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SerialPrinterTest {
    @Test
    public void printsTextInEachCharsetStylesBitmapBarcodeAndCuts() throws Exception {
        try (Pty pty = new Pty()) {
            Printer printer = new Printer(pty.path, ComIO.Baudrate.BAUD_38400);
            printer.PRN_Init();
            printer.PRN_Print("Ab", "UTF-8");
            // With no charset, Жд comes out as 86 a4 and 0a, without the 0d that the UTF-8 line
            // gets.
            printer.PRN_Print("Жд", "");
            printer.PRN_Print("A" + "ư│".repeat(150), "vietnam"); // 1202 bytes with the code page switches
            printer.PRN_EnableBoldFont(1);
            printer.PRN_EnableFontDoubleHeight();
            printer.PRN_EnableFontUnderline();
            printer.PRN_Alignment(1);
            printer.PRN_PrintAndFeedLine(2);
            Bitmap bitmap = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
            bitmap.setPixel(0, 0, Color.BLACK);
            // An 8 x 1 image: 08 00, then 24 data bytes, the black dot giving the single 80.
            printer.PRN_PrintDotBitmap(bitmap, 0);
            // The missing file returns false, yet 1b 61 00 1b 33 00 0a 0d still goes out before
            // the logo bytes.
            assertFalse(printer.PRN_PrintDotBitmap1("/no/such.bmp", 0, 0));
            Bitmap logo = Bitmap.createBitmap(9, 10, Bitmap.Config.ARGB_8888); // NV logo: 2 x 2 units of 8 dots
            logo.setPixel(8, 9, Color.BLACK);
            // The 32 logo bytes are 2 x 2 units of 8; the dot at (8, 9) gives the only nonzero
            // one, 40.
            printer.PRN_DefineNVBmp(logo);
            // Barcode type 73 is sent as 49, and the data as its length 02 followed by 31 32.
            printer.PRN_PrintBarCode(73, "12");
            printer.PRN_CutPaper();
            printer.PRN_HalfCutPaper();
            // The Vietnamese line is A, then 150 groups of 8 bytes, then 0a: 1 + 1200 + 1 = 1202.
            assertEquals("1b 40 41 62 0d 0a 86 a4 0a 41" + " 1b 74 5d fd 1b 74 5e b3".repeat(150) + " 0a"
                    + " 1b 45 01 1b 21 10 1b 21 80 1b 61 01 1b 64 02"
                    + " 1b 61 00 1b 33 00 1b 2a 21 08 00 80" + " 00".repeat(23) + " 0a 0d 0a 1b 32"
                    + " 1b 61 00 1b 33 00 0a 0d"
                    + " 1c 71 01 02 00 02 00" + " 00".repeat(17) + " 40" + " 00".repeat(14)
                    + " 1d 6b 49 02 31 32 1b 69 1b 6d", pty.sent());
        }
    }

    @Test
    public void paperStatusIsTrueOnlyWhenThePrinterAnswers0x12() throws Exception {
        try (Pty pty = new Pty()) {
            Printer printer = new Printer(pty.path, ComIO.Baudrate.BAUD_38400);
            // Two replies are queued, so the third query gets none and returns false.
            pty.on("10 04 02", "12").on("10 04 02", "1e");
            assertTrue(printer.PRN_GetPaperStatus());
            assertFalse(printer.PRN_GetPaperStatus());
            assertFalse(printer.PRN_GetPaperStatus());
            printer.PRN_Close();
        }
    }
}
