/*
 * Exercises UsbPrinter, the USB Msr and the USB Rfid through a native USB layer that works from
 * files. The test writes the replies a device kind will read to KIND.in and reads back KIND.out,
 * where each write is one line prefixed with the device ids in hex. A fresh temporary directory
 * for each test keeps out the files of earlier tests.
 */
package cn.jaltevex.wtandroidjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cn.jaltevex.wtandroidjar.multiinone.MSRProto;
import cn.jaltevex.wtandroidjar.multiinone.Msr;
import cn.jaltevex.wtandroidjar.multiinone.Rfid;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * USB printer, card reader and RFID reader through the libusb stand-in (stubs/native/usb.c): the
 * test queues each device's replies in usb.dir/KIND.in and reads what was sent from KIND.out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsbDevicesTest {
    /**
     * Static and package-visible so that DemoScreenTest can set and use it too.
     */
    static Path usb;

    @Before
    public void usbDir() throws Exception {
        usb = Files.createTempDirectory("usb");
        System.setProperty("usb.dir", usb.toString());
    }

    static void replies(String kind, String... lines) throws Exception {
        // Files.write replaces the file, so a second call drops the lines queued before.
        Files.write(usb.resolve(kind + ".in"), (String.join("\n", lines) + "\n").getBytes());
    }

    static String sent(String kind) throws Exception {
        Path out = usb.resolve(kind + ".out");
        // A device that was never written to gives an empty string.
        return Files.exists(out) ? new String(Files.readAllBytes(out)) : "";
    }

    @Test
    public void usbPrinterPrintsStylesCutsAndReadsPaperStatus() throws Exception {
        // 4348 and 5584 are 10fc and 15d0 in hex, the prefix stripped before comparing.
        UsbPrinter printer = new UsbPrinter(4348, 5584);
        printer.PRN_EnableBoldFont(1);
        printer.PRN_Print("Ab", "UTF-8");
        // An unknown charset returns false and adds no line to the output.
        assertFalse(printer.PRN_Print("Ab", "no-such-charset"));
        printer.PRN_Print("A" + "ư│".repeat(150), "vietnam"); // 1202 bytes with the code page switches
        printer.PRN_EnableDoubleWidthandHeight();
        printer.PRN_CutPaper();
        printer.PRN_HalfCutPaper();
        // The missing file decodes to null; the call returns false but still writes 1b 61 00, 1b
        // 33 00 and 0a 0d.
        assertFalse(printer.PRN_PrintDotBitmap1(BitmapFactory.decodeFile("/no/such.bmp"), 0, 0));
        // NV logo 9 x 10 dots, its last dot black: the header counts 2 x 2 units of 8 dots, as the data sent
        Bitmap logo = Bitmap.createBitmap(9, 10, Bitmap.Config.ARGB_8888);
        logo.setPixel(8, 9, Color.BLACK);
        Path file = usb.resolve("logo.png");
        try (OutputStream out = Files.newOutputStream(file)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path form and the Bitmap form send the same logo bytes, hence the logo line twice in
        // the expected output.
        assertTrue(printer.PRN_DefineNVBmp(file.toString()));
        assertTrue(printer.PRN_DefineNVBmp(logo));
        // Only two replies are queued; the third status query still goes out but returns false.
        replies("prn", "12", "1e");
        assertTrue(printer.PRN_GetPaperStatus());
        assertFalse(printer.PRN_GetPaperStatus());
        assertFalse(printer.PRN_GetPaperStatus());
        String nvLogo = "1c 71 01 02 00 02 00" + " 00".repeat(17) + " 40" + " 00".repeat(14);
        assertEquals("1b 45 01\n41 62 0d 0a\n41" + " 1b 74 5d fd 1b 74 5e b3".repeat(150) + " 0a\n1d 21 11\n1b 69\n1b 6d\n1b 61 00\n1b 33 00\n0a 0d\n"
                + (nvLogo + "\n").repeat(2) + "10 04 02\n10 04 02\n10 04 02\n",
                sent("prn").replace("10fc:15d0 ", ""));
    }

    @Test
    public void usbCardReaderTestModeConfigurationAndVersion() throws Exception {
        Msr msr = new Msr(0x1234, 0x5678);
        // Four replies for the four calls below, in order; the second carries 10 configuration
        // bytes after its 0a.
        replies("msr", "08 30 00 00", "08 30 00 0a 01 08 25 3f 3b 3f 3b 3f 01 31", "08 30 00 00", "08 30 00 03 31 2e 30");
        assertTrue(msr.protoTestMode(true));
        int[] config = new int[64];
        assertTrue(msr.protoReadConfig(config));
        MSRProto.deconstructMSRConfigData(config);
        MSRProto.buildMSRLayer2Data(0);
        // The written block is cc bytes, 204, starting with 7e and the 10 bytes read, then the
        // data the two calls above built.
        assertTrue(msr.protoWriteConfig());
        int[] version = new int[8];
        // The version reply's 3 bytes after 03 are 31 2e 30, so 3 is returned and the ints read
        // 1.0.
        assertEquals(3, msr.protoVersion(version));
        assertArrayEquals(new int[] {'1', '.', '0'}, java.util.Arrays.copyOf(version, 3));
        String[] out = sent("msr").split("\n");
        assertEquals("1234:5678 08 2e 00 01 00", out[0]);
        assertEquals("1234:5678 08 29 00 01 7e", out[1]);
        assertTrue(out[2], out[2].startsWith("1234:5678 08 2a 00 cc 7e 01 08 25 3f 3b 3f 3b 3f 01 31 02 bf 00 00 2c 02 1e 02 34 02 20 "));
        assertEquals("1234:5678 08 2d", out[3]);
    }

    @Test
    public void usbRfidRequestsSelectsAuthenticatesReadsAndWritesABlock() throws Exception {
        Rfid rfid = new Rfid(0x1234, 0x9abc);
        String name = "41 6c 69 63 65" + " 00".repeat(11);
        // Six framed replies, one for each call from protoRequest to protowrite, in order.
        replies("rfid", "02 11 02 81 01 01 20 03 00 06 00 00 00 00 04 00 75 25 03",
                "02 13 02 81 01 03 20 04 00 08 00 00 00 00 11 22 33 44 06 d8 03",
                "02 10 02 81 01 05 20 05 00 05 00 00 00 00 08 b3 3c 03",
                "02 0f 02 81 01 07 20 06 00 04 00 00 00 00 4f 13 03",
                "02 1f 02 81 01 09 20 07 00 14 00 00 00 00 " + name + " 51 12 03",
                "02 0f 02 81 01 0b 20 08 00 04 00 00 00 00 f5 d3 03");
        int[] atq = new int[2], uid = new int[4], count = new int[1], block = new int[16];
        assertTrue(rfid.protoRequest(0, atq));
        assertArrayEquals(new int[] {4, 0}, atq);
        assertTrue(rfid.protoanticoll(4, uid));
        assertArrayEquals(new int[] {0x11, 0x22, 0x33, 0x44}, uid);
        assertTrue(rfid.protoselect(4, uid));
        assertTrue(rfid.protoauthentication(65, 4, 6, new int[] {255, 255, 255, 255, 255, 255}));
        assertTrue(rfid.protoread(4, count, block));
        assertEquals(16, count[0]);
        // The first five ints of the 16-byte block, turned back into bytes, give Alice.
        assertEquals("Alice", new String(new byte[] {(byte) block[0], (byte) block[1], (byte) block[2], (byte) block[3], (byte) block[4]}));
        assertTrue(rfid.protowrite(4, 16, block));
        // a reply whose CRC does not match is not taken
        replies("rfid", "02 0f 02 81 01 0b 20 08 00 04 00 00 00 00 f5 d4 03");
        assertFalse(rfid.protowrite(4, 16, block));
        // The first line is the command protoRequest(0, …) sent, prefixed with the reader's ids
        // 1234:9abc.
        assertEquals("1234:9abc 02 0c 02 81 01 01 20 03 00 01 26 d9 74 03", sent("rfid").split("\n")[0]);
    }
}
