/*
 * Runs the stripe reader, the RFID reader, two customer displays and the iButton reader over a Pty
 * at the path it opens. Each test queues the commands it expects with their replies and compares
 * what the classes send or return. Several tests also run a call once the queued replies are used
 * up, and expect false from it.
 */
package cn.jaltevex.wtandroidjar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Card-stripe reader, RFID reader, customer displays and iButton reader on a pty that plays the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SerialDevicesTest {
    @Test
    public void stripeReaderGivesTheSwipedTracksAndSetsItsConfiguration() throws Exception {
        try (Pty pty = new Pty()) {
            Msr msr = new Msr(pty.path, ComIO.Baudrate.BAUD_9600);
            // The swipe arrives unasked before the read; each track's text in the result is the
            // ASCII of its bytes up to the 0d.
            pty.send("1b 02 00 25 42 34 31 31 31 3f 0d 1b 03 00 3b 34 31 31 31 3d 32 35 3f 0d");
            assertEquals("Track1:%B4111?\r\nTrack2:;4111=25?", msr.MSR_GetTrackData((byte) 0x30, (byte) 0x30, (byte) 0x30));
            // EnableBeep reads the configuration and writes it back: the reply carries 12 bytes
            // after 0c, and the write sends 7e plus those 12 with 02 changed to 03, hence 0d,
            // which is 13.
            pty.on("1b 29 00 01 7e", "1b 30 00 0c 01 0a 3f 3b 3b 3f 3b 3f 02 30 30 30");
            assertTrue(msr.MSR_EnableBeep());
            assertEquals("1b 29 00 01 7e 1b 2a 00 0d 7e 01 0a 3f 3b 3b 3f 3b 3f 03 30 30 30", pty.sent());
            // a whole configuration (145 bytes of layers) goes back whole, with track 1 turned off
            String layers = "01 0a 3f 3b 3b 3f 3b 3f 08 %s 30 30 02 83" + " 2c".repeat(131);
            pty.clear();
            // The same read and write-back with 145 layer bytes: 91 is 145, and the written 92 is
            // 146 counting 7e; only the %s byte changes, from 30 to 35.
            pty.on("1b 29 00 01 7e", "1b 30 00 91 " + String.format(layers, "30"));
            assertTrue(msr.MSR_DisableTracks(1));
            assertEquals("1b 29 00 01 7e 1b 2a 00 92 7e " + String.format(layers, "35"), pty.sent());
            // a reader that does not answer: nothing is set
            assertFalse(msr.MSR_EnableBeep());
            // a separator and a suffix of other lengths: the table's length bytes and layer types follow
            pty.clear();
            assertTrue(msr.MSR_SetSeparator("|"));
            String separator = pty.sent();
            // Each setter sends a whole table at once, with no read first; the separator | shows
            // as 7c and the suffix \r as 0d, and the lengths 87 and 86 are 135 and 134.
            assertTrue(separator, separator.startsWith("1b 30 00 87 01 0a ") && separator.contains(" 1e 1f 04 01 7c 05 0d 2e "));
            pty.clear();
            assertTrue(msr.MSR_SetSuffix("\r"));
            String suffix = pty.sent();
            assertTrue(suffix, suffix.startsWith("1b 30 00 86 01 0a ") && suffix.contains(" 02 36 05 01 0d 06 0a 0a "));
            msr.MSR_Close();
        }
    }

    @Test
    public void rfidReaderFindsSelectsAuthenticatesReadsWritesAndKeepsTheWallet() throws Exception {
        try (Pty pty = new Pty()) {
            Rfid rfid = new Rfid(pty.path, ComIO.Baudrate.BAUD_9600);
            String name = "41 6c 69 63 65" + " 00".repeat(11);
            // Each reply is handed out once, in queue order, so the second DeductMoney below finds
            // none.
            pty.on("02 00 00 04 46 52 9c 03", "02 00 00 05 46 00 04 00 4f 03")
                    .on("02 00 00 04 47 04 4f 03", "02 00 00 07 47 00 11 22 33 44 f8 03")
                    .on("02 00 00 07 48 11 22 33 44 f9 03", "02 00 00 04 48 00 08 54 03")
                    .on("02 00 00 0b 4a 0a 01 ff ff ff ff ff ff 5a 03", "02 00 00 03 4a 00 00 4a 03")
                    .on("02 00 00 04 4b 04 53 03", "02 00 00 13 4b 00 " + name + " 00 03")
                    .on("02 00 00 14 4c 04 " + name + " 42 03", "02 00 00 03 4c 00 00 4c 03")
                    .on("02 00 00 04 4e 05 57 03", "02 00 00 07 4e 00 64 00 00 00 00 03")
                    .on("02 00 00 08 4f 05 1e 00 00 00 7a 03", "02 00 00 03 4f 00 00 4f 03")
                    .on("02 00 00 08 50 05 32 00 00 00 8f 03", "02 00 00 03 50 00 00 50 03");
            byte[] atq = new byte[2], uid = new byte[4], size = new byte[1], block = new byte[16], wallet = new byte[4];
            assertTrue(rfid.RFID_SearchCards(atq));
            assertArrayEquals(new byte[] {4, 0}, atq);
            assertTrue(rfid.RFID_AntiCollision(uid));
            assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44}, uid);
            assertTrue(rfid.RFID_SelectCard(uid, size));
            assertEquals(8, size[0]);
            assertTrue(rfid.RFID_VerifyKey(1, Pty.hex("ff ff ff ff ff ff"), (byte) 0x0A));
            // RFID_MAKE_BLOCK(1, 0) gives block 4: the read command carries 04, the same number
            // WriteBlock(4, …) sends.
            assertEquals(16, rfid.RFID_ReadBlock(rfid.RFID_MAKE_BLOCK(1, 0), block));
            assertArrayEquals(Pty.hex(name), block);
            assertTrue(rfid.RFID_WriteBlock(4, block));
            assertTrue(rfid.RFID_ReadWallet(5, wallet));
            // The wallet reply 64 00 00 00 gives 100 in the first byte.
            assertArrayEquals(new byte[] {100, 0, 0, 0}, wallet);
            // The amounts 30 and 50 go out as 1e and 32.
            assertTrue(rfid.RFID_DeductMoney(5, 30));
            assertTrue(rfid.RFID_RechargeWallet(5, 50));
            // a reader that does not answer: no wallet change or card answer is reported as done
            assertFalse(rfid.RFID_DeductMoney(5, 30));
            assertFalse(rfid.RFID_RechargeWallet(5, 50));
            assertFalse(rfid.RFID_ReadWallet(5, wallet));
            byte[] length = new byte[1], answer = new byte[64];
            // No replies are left, so Pro_Reset and Cos_Command both return false.
            assertFalse(rfid.RFID_Pro_Reset((byte) 0x52, length, answer));
            assertFalse(rfid.RFID_Cos_Command(5, Pty.hex("00 84 00 00 08"), length, answer));
            rfid.RFID_Close();
        }
    }

    @Test
    public void rfidReaderFindsAnUltralightCardSetsItsModeEscapesSectorAndBlockNumbersAndHalts() throws Exception {
        try (Pty pty = new Pty()) {
            Rfid rfid = new Rfid(pty.path, ComIO.Baudrate.BAUD_9600);
            String name = "41 6c 69 63 65" + " 00".repeat(11);
            // The search is answered with 44 00, followed by replies to the mode, key, write and
            // halt commands.
            pty.on("02 00 00 04 46 52 9c 03", "02 00 00 05 46 00 44 00 8f 03")
                    .on("02 00 00 04 3a 01 3f 03", "02 00 00 03 3a 00 00 3a 03")
                    .on("02 00 00 0b 4a 0a 10 02 ff ff ff ff ff ff 5b 03", "02 00 00 03 4a 00 00 4a 03")
                    .on("02 00 00 14 4c 10 10 " + name + " 4e 03", "02 00 00 03 4c 00 00 4c 03")
                    .on("02 00 00 04 29 00 2d 03", "02 00 00 03 29 00 00 29 03");
            byte[] atq = new byte[2];
            assertTrue(rfid.RFID_SearchCards(atq));
            assertArrayEquals(new byte[] {0x44, 0}, atq);
            assertTrue(rfid.RFID_SetWorkWay(1));
            assertTrue(rfid.RFID_VerifyKey(2, Pty.hex("ff ff ff ff ff ff"), (byte) 0x0A));
            assertTrue(rfid.RFID_WriteBlock(16, Pty.hex(name)));
            assertTrue(rfid.RFID_Halt());
            rfid.RFID_Close();
        }
    }

    @Test
    public void customerDisplaysShowTextAndLinesClearAndMoveTheCursor() throws Exception {
        try (Pty pty = new Pty()) {
            DspPos pos = new DspPos(pty.path, ComIO.Baudrate.BAUD_9600);
            pos.DSP_Init();
            pos.DSP_ClearScreen();
            pos.DSP_Dispay("Hi", "ASCII");
            // With an empty charset the word comes out as 88 e2 ae a3, the same bytes Dsp110 sends
            // below for cp866.
            pos.DSP_DisplayLine(2, "Итог", "");
            // MoveCursor(3, 1) is sent as 01 03, with its arguments in the other order.
            pos.DSP_MoveCursor(3, 1);
            pos.DSP_CursorHome();
            pos.DSP_MoveCursorEnd();
            pos.DSP_ClearLine();
            Path chars = Files.write(Files.createTempFile("chars", ".bin"), new byte[100]);
            assertFalse(pos.DSP_UploadChars(chars.toString(), 0)); // short of its six 256-byte blocks: nothing sent
            Files.delete(chars);
            assertEquals("1b 40 0c 48 69 1b 51 32 88 e2 ae a3 0d 1f 24 01 03 0b 1f 42 18", pty.sent());
            pty.clear();
            // Dsp110 takes no baud rate; its display line is 1b 51 41, and MoveCursor(5) sends 1b
            // 6c 05.
            Dsp110 dsp110 = new Dsp110(pty.path);
            dsp110.DSP_Init();
            dsp110.DSP_ClearScreen();
            dsp110.DSP_Dispay("Итог", "cp866");
            dsp110.DSP_MoveCursor(5);
            dsp110.DSP_ClearLine();
            assertEquals("1b 40 0c 1b 51 41 88 e2 ae a3 0d 1b 6c 05 18", pty.sent());
        }
    }

    @Test
    public void iButtonReaderGivesTheSerialNumberAndReadsTheCard() throws Exception {
        try (Pty pty = new Pty()) {
            IButton iButton = new IButton(pty.path, ComIO.Baudrate.BAUD_9600);
            pty.on("1b 01", "01 23 45 67 89 ab cd ef");
            byte[] serial = new byte[8];
            // GetSN returns 8, the number of reply bytes copied into serial.
            assertEquals(8, iButton.IBTN_GetSN(serial));
            assertArrayEquals(Pty.hex("01 23 45 67 89 ab cd ef"), serial);
            pty.on("1b 02", "1b 02 aa 12 34 56 78 9a");
            byte[] card = new byte[8];
            assertTrue(iButton.IBTN_Read(card));
            // Read returns the reply as it came, its leading 1b 02 included.
            assertArrayEquals(Pty.hex("1b 02 aa 12 34 56 78 9a"), card);
            // a reader that does not answer: nothing is read
            assertFalse(iButton.IBTN_Read(card));
            iButton.IBTN_Close();
        }
    }
}
