package com.braberix.api;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Frame CRC: CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, no reflection), sent
 * big-endian. Shared-secret challenge: the challenger sends a random Rx; the responder answers
 * with its own random Mx and Zx = HMAC-SHA256(shared secret, Rx || Mx).
 */
final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MX_LENGTH = 32;

    static final class SecretHolder {
        final byte[] mx, zx;

        SecretHolder(byte[] mx, byte[] zx) {
            this.mx = mx;
            this.zx = zx;
        }
    }

    private Crypto() {
    }

    static byte[] getRandomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static int crc(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        // Length 0 returns the initial 0xFFFF unchanged.
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            // Bits shifted above bit 15 never move back down, so the single mask at the end is
            // enough. Check value: "123456789" gives 0x29B1.
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    static int getCrc(byte[] crc) {
        return Util.binaryToInt(crc);
    }

    /** Answers the challenge Rx with a fresh Mx and its MAC Zx. */
    static SecretHolder hmac(byte[] key, byte[] rx) throws GeneralSecurityException {
        byte[] mx = getRandomBytes(MX_LENGTH);
        return new SecretHolder(mx, mac(key, rx, mx));
    }

    /** True when zx is the MAC of our Rx and the responder's Mx under the shared secret. */
    static boolean verifyHmac(byte[] rx, byte[] mx, byte[] zx, byte[] key) throws GeneralSecurityException {
        // An empty Mx is refused. isEqual does not stop at the first differing byte.
        return mx.length > 0 && MessageDigest.isEqual(mac(key, rx, mx), zx);
    }

    private static byte[] mac(byte[] key, byte[] rx, byte[] mx) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // Rx goes in before Mx; swapping them gives a different MAC.
        mac.update(rx);
        return mac.doFinal(mx);
    }
}
