package com.braberix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The wire rules the terminal jobs rest on, through Frame, EftProtocolProcessor, EftCommandParser and Crypto. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
    private final List<EftEvent.Type> types = new ArrayList<>();
    private final List<Frame> frames = new ArrayList<>();
    private final EftProtocolProcessor processor = new EftProtocolProcessor(new EftEvent() {
        @Override
        public void onEftEvent(Type type, Frame frame) {
            types.add(type);
            frames.add(frame);
        }
    }, StandardCharsets.UTF_8);

    private void feed(byte[] bytes) {
        processor.processRawData(bytes, bytes.length);
    }

    private static byte[] wire(Frame frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Frame part : frame.prepare(2048)) out.write(part.encapsulate(), 0, part.encapsulate().length);
        return out.toByteArray();
    }

    @Test
    public void framesCarryCodeStatusAndTotalLengthAndControlMessagesAreEvents() {
        byte[] bytes = wire(new Frame(Frame.Code.SaleResponse, "12345".getBytes(), Frame.Status.EFT_SHARED_SECRET_INVALID, Frame.Type.SingleFrame));
        assertEquals("\u0010\u0002SALR000600000512345\u0010\u0003", new String(bytes, 0, bytes.length - 2, StandardCharsets.US_ASCII));
        byte[] request = wire(new Frame(Frame.Code.GetLogInfoRequest, Util.empty));
        assertEquals("\u0010\u0002GLIQ000000\u0010\u0003", new String(request, 0, request.length - 2, StandardCharsets.US_ASCII));

        // Noise before a frame is dropped, also a stray DLE right before it; ACK, NAK and EOT are two-byte control messages.
        feed(new byte[]{0x55, 0x10, 0x06});
        byte[] noisy = new byte[bytes.length + 1];
        noisy[0] = 0x10;
        System.arraycopy(bytes, 0, noisy, 1, bytes.length);
        feed(noisy);
        feed(Frame.ControlCharacters.NEGATIVE_ACK);
        feed(Frame.ControlCharacters.SESSION_END);
        assertEquals(Arrays.asList(EftEvent.Type.PositiveACKReceived, EftEvent.Type.FrameReceived,
                EftEvent.Type.NegativeACKReceived, EftEvent.Type.EndOfSessionReceived), types);
        Frame frame = frames.get(1);
        assertEquals(Frame.Code.SaleResponse, frame.getCode());
        assertEquals(Frame.Status.EFT_SHARED_SECRET_INVALID, frame.getStatus());
        assertEquals("12345", new String(frame.getData()));
        assertTrue(frame.validateLength());
    }

    @Test
    public void crcIsCcittFalseOverTheStuffedPayloadAndABadCrcIsAFaultyFrame() {
        assertEquals(0x29B1, Crypto.crc("123456789".getBytes(), 0, 9));
        byte[] bytes = wire(new Frame(Frame.Code.InitialisationRequest, "now".getBytes()));
        assertEquals(Crypto.crc(bytes, 2, bytes.length - 4), Crypto.getCrc(Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length)));
        bytes[8] ^= 1; // one bit of the payload
        feed(bytes);
        feed(wire(new Frame(Frame.Code.InitialisationRequest, "now".getBytes())));
        assertEquals(Arrays.asList(EftEvent.Type.FaultyFrameReceived, EftEvent.Type.FrameReceived), types);
    }

    @Test
    public void dleInTheDataIsDoubledOnTheWireAndUndoneOnReadingEvenAcrossReads() {
        byte[] data = {0x10, 0x03, 0x41, 0x10, 0x10, 0x17, 0x10};
        byte[] bytes = wire(new Frame(Frame.Code.CommandRequest, data));
        byte[] payload = Arrays.copyOfRange(bytes, 12, bytes.length - 4);
        assertArrayEquals(new byte[]{0x10, 0x10, 0x03, 0x41, 0x10, 0x10, 0x10, 0x10, 0x17, 0x10, 0x10}, payload);
        feed(Arrays.copyOf(bytes, 13)); // cut inside a doubled DLE
        assertTrue(types.isEmpty());
        feed(Arrays.copyOfRange(bytes, 13, bytes.length));
        assertEquals(Arrays.asList(EftEvent.Type.FrameReceived), types);
        assertArrayEquals(data, frames.get(0).getData());
    }

    @Test
    public void aLongMessageGoesInPartsThatEndInEtbAndOnlyTheFirstHasAHeader() {
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        List<Frame> parts = new Frame(Frame.Code.SaleResponse, data, Frame.Status.EFT_SUCCESS, Frame.Type.SingleFrame).prepare(256);
        assertEquals(3, parts.size());
        for (Frame part : parts) {
            byte[] bytes = part.encapsulate();
            assertEquals(part == parts.get(2) ? 0x03 : 0x17, bytes[bytes.length - 3]);
            feed(bytes);
        }
        assertEquals(256 - 14, parts.get(0).getData().length);
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(frames.get(0).isMultipart(), frames.get(1).isMultipart(), frames.get(2).isMultipart()));
        Frame whole = new Frame(frames.get(0).getCode(), frames.get(0).getData(), frames.get(0).getStatus(), Frame.Type.SingleFrame, frames.get(0).getValidationLength());
        whole.appendData(frames.get(1).getData());
        assertFalse(whole.validateLength());
        whole.appendData(frames.get(2).getData());
        assertTrue(whole.validateLength());
        assertEquals(Frame.Code.SaleResponse, whole.getCode());
        assertArrayEquals(data, whole.getData());
    }

    @Test
    public void theChallengeAnswerVerifiesOnlyWithTheSameSecretAndChallenge() throws Exception {
        String secret = "00112233445566778899AABBCCDDEEFF";
        byte[] rx = Crypto.getRandomBytes(32);
        Frame request = new Frame(Frame.Code.SharedSecretChallengeRequest, EftCommandParser.buildSharedSecretChallengeRequest(rx));
        assertArrayEquals(rx, EftCommandParser.parseSharedSecretChallengeRequest(request));

        Frame answer = new Frame(Frame.Code.SharedSecretChallengeResponse, EftCommandParser.buildSharedSecretChallengeResponse(secret, rx));
        Map response = EftCommandParser.parseSharedSecretChallengeResponse(answer);
        byte[] mx = (byte[]) response.get(ParsingRule.Mx_INFO_DATA.getName());
        byte[] zx = (byte[]) response.get(ParsingRule.Zx_INFO_DATA.getName());
        assertEquals(32, zx.length);
        assertTrue(Crypto.verifyHmac(rx, mx, zx, Util.hexToBytes(secret)));
        assertFalse(Crypto.verifyHmac(rx, mx, zx, Util.hexToBytes("00112233445566778899AABBCCDDEEFE")));
        assertFalse(Crypto.verifyHmac(Crypto.getRandomBytes(32), mx, zx, Util.hexToBytes(secret)));
        assertFalse(Crypto.verifyHmac(rx, Util.empty, Util.empty, Util.hexToBytes(secret)));
    }
}
