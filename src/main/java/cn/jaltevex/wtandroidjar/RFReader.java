package cn.jaltevex.wtandroidjar;

import java.nio.charset.StandardCharsets;

/**
 * The demo screen's card reader, over the SDK's serial RFID reader (Rfid) on /dev/ttySAC2: finds
 * the card in the field and gives its number, then reads its holder's name from sector 1, block 0
 * (block 4) after checking key A, the cards' factory key FF FF FF FF FF FF.
 */
public class RFReader {
    private static final byte[] KEY_A = { -1, -1, -1, -1, -1, -1 };
    private Rfid rfid = new Rfid("/dev/ttySAC2");
    /**
     * Kept between calls: readCardUserInfo selects the card that AntiCollision found last.
     */
    private byte[] snr = new byte[4];

    /** The card number (its 4-byte serial, low byte first), or -1 when no card is in the field. */
    public long AntiCollision() {
        if (!rfid.RFID_SearchCards(new byte[2]) || !rfid.RFID_AntiCollision(snr)) {
            return -1;
        }
        long number = 0;
        for (int i = 0; i < 4; i++) {
            // & 0xFFL stops bytes of 0x80 and above from sign-extending. Example: snr 12 34 56 78
            // gives 0x78563412. A long never goes negative here, so -1 always means no card.
            number |= (snr[i] & 0xFFL) << 8 * i;
        }
        return number;
    }

    /** The holder of the card last found by AntiCollision, or null when it cannot be read. */
    public CardUserInfo readCardUserInfo() {
        byte[] block = new byte[16];
        // Select, verify key, then read must run in this order. A read shorter than 16 bytes
        // counts as a failure.
        if (!rfid.RFID_SelectCard(snr, new byte[1]) || !rfid.RFID_VerifyKey(1, KEY_A, (byte) 0x0A)
                || rfid.RFID_ReadBlock(rfid.RFID_MAKE_BLOCK(1, 0), block) != block.length) {
            return null;
        }
        CardUserInfo info = new CardUserInfo();
        // trim drops trailing spaces and NULs (anything up to U+0020) that pad the 16-byte block.
        info.userName = new String(block, StandardCharsets.UTF_8).trim();
        return info;
    }

    public static class CardUserInfo {
        public String userName;
    }
}
