/*
 * Clicks MainActivity's buttons and checks the exact bytes each click sends. Two Pty objects play
 * the serial printer and card reader behind the fixed tty paths, a PNG stands at the fixed image
 * path and a temporary directory serves the USB printer. The serial printer clicks run first, then
 * the USB printer clicks, then the card reader's start and stop, whose polling is driven by
 * advancing the main looper's clock. The finally block removes every path made here, after both
 * Ptys are closed.
 */
package cn.jaltevex.wtandroidjar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The demo screen's buttons. Its fixed paths are made for the run (as root) and removed after:
 * /dev/ttySAC1 (serial printer) and /dev/ttySAC2 (card reader) link to ptys that play the devices,
 * /sdcard/lion.bmp is a small image; the USB printer is the libusb stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoScreenTest {
    @Test
    public void buttonsPrintOnTheSerialAndUsbPrintersAndPollTheCardReader() throws Exception {
        Path printerTty = Paths.get("/dev/ttySAC1"), readerTty = Paths.get("/dev/ttySAC2"), sdcard = Paths.get("/sdcard");
        Path lion = sdcard.resolve("lion.bmp");
        // Remembers whether /sdcard already existed, so cleanup removes it only if this test made
        // it.
        boolean madeSdcard = !Files.exists(sdcard);
        // UsbDevicesTest's @Before does not run for this class, so its shared directory and the
        // usb.dir property are set here for replies() and sent().
        UsbDevicesTest.usb = Files.createTempDirectory("usb");
        System.setProperty("usb.dir", UsbDevicesTest.usb.toString());
        try (Pty printer = new Pty(); Pty reader = new Pty()) {
            Files.createSymbolicLink(printerTty, Paths.get(printer.path));
            Files.createSymbolicLink(readerTty, Paths.get(reader.path));
            Files.createDirectories(sdcard);
            // An 8 x 8 white image with one black dot at the top-left corner; it is written as PNG
            // data although the file is named .bmp.
            Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.WHITE);
            image.setPixel(0, 0, Color.BLACK);
            try (OutputStream out = Files.newOutputStream(lion)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = screen.get();

            activity.findViewById(R.id.button1).performClick();
            // The only nonzero image byte, 80, comes from the single black dot.
            assertEquals("1c 71 01 01 00 01 00 80" + " 00".repeat(7) + " 1c 70 01 03", printer.sent());
            printer.clear();
            // Counts the open descriptors on the printer path before the status click, so the
            // check below shows the click closes what it opened.
            long open = SysTest.openCount(printerTty.toFile());
            activity.findViewById(R.id.button2).performClick();
            assertEquals("10 04 02", printer.sent());
            assertEquals(open, SysTest.openCount(printerTty.toFile())); // the port it read from is closed again
            printer.clear();
            activity.findViewById(R.id.Button01).performClick();
            // Again one 80 from the black dot, here among 16 data bytes.
            assertEquals("1b 61 00 1b 33 00 1d 76 30 00 02 00 08 00 80" + " 00".repeat(15) + " 0a 0d", printer.sent());
            printer.clear();
            activity.findViewById(R.id.Button02).performClick();
            // Only the start and end of this output are fixed; the whole hex string is the failure
            // message.
            String vietnamese = printer.sent();
            assertTrue(vietnamese, vietnamese.startsWith("1c 2e 43 68 1b 74 5d e0 6f 20 63 e1 63 20 62 "));
            assertTrue(vietnamese, vietnamese.endsWith(" 0a 1b 64 03"));

            // The single queued reply, 12, answers the one 10 04 02 query that the three USB
            // button clicks send.
            UsbDevicesTest.replies("prn", "12");
            activity.findViewById(R.id.Button03).performClick();
            activity.findViewById(R.id.button4).performClick();
            activity.findViewById(R.id.button5).performClick();
            // Each line is one write; the device-id prefix is stripped before comparing.
            assertEquals("31 32 33 61 62 63 b2 e2 ca d4 0d 0a\n1c 26\n74 65 73 74 31 32 33 34 0d 0a\n10 04 02\n"
                    + "b2 e2 ca d4 74 65 73 74 31 32 33 34 0d 0a\n", UsbDevicesTest.sent("prn").replace("10fc:15d0 ", ""));

            // The same five exchanges as the serial RFID test, ending with a block holding the
            // bytes of Alice padded with zeros.
            reader.on("02 00 00 04 46 52 9c 03", "02 00 00 05 46 00 04 00 4f 03")
                    .on("02 00 00 04 47 04 4f 03", "02 00 00 07 47 00 11 22 33 44 f8 03")
                    .on("02 00 00 07 48 11 22 33 44 f9 03", "02 00 00 04 48 00 08 54 03")
                    .on("02 00 00 0b 4a 0a 01 ff ff ff ff ff ff 5a 03", "02 00 00 03 4a 00 00 4a 03")
                    .on("02 00 00 04 4b 04 53 03", "02 00 00 13 4b 00 41 6c 69 63 65" + " 00".repeat(11) + " 00 03");
            Button card = activity.findViewById(R.id.button3);
            EditText shown = activity.findViewById(R.id.editText1);
            card.performClick();
            assertEquals("停止读卡", card.getText().toString());
            // One second of looper time lets the scheduled poll run; the field then shows 0
            // followed by the name, without the padding.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("0Alice", shown.getText().toString());
            card.performClick();
            assertEquals("开始读卡", card.getText().toString());
            // Snapshot taken after the stop click; two more seconds must add no bytes, so no poll
            // stays scheduled.
            String polled = reader.sent();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(polled, reader.sent());
            // reading left on when the screen goes away (back, rotation) polls no more
            card.performClick();
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Compared with the same snapshot, so neither the restarting click nor anything
            // scheduled before destroy may send a byte.
            assertEquals(polled, reader.sent());
        } finally {
            Files.deleteIfExists(printerTty);
            Files.deleteIfExists(readerTty);
            Files.deleteIfExists(lion);
            if (madeSdcard) Files.deleteIfExists(sdcard);
        }
    }
}
