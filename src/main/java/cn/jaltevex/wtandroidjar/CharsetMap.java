package cn.jaltevex.wtandroidjar;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Single-character maps from Unicode to the printer's byte, built from the standard code pages:
 * cp866Map from IBM866; vietnam_1 (printer code page 93) from windows-1258; vietnam_2 (code page 94)
 * from IBM437, holding the characters windows-1258 lacks (box drawing, math signs).
 */
public class CharsetMap {
    /**
     * vietnam_2 reads vietnam_1 while being built, so vietnam_1 must stay declared above it.
     * Static fields initialise in order, and a null vietnam_1 would skip nothing.
     */
    public static Map<String, Byte> cp866Map = table("IBM866", null);
    public static Map<String, Byte> vietnam_1 = table("windows-1258", null);
    public static Map<String, Byte> vietnam_2 = table("IBM437", vietnam_1);

    /**
     * Only bytes 0x80..0xFF are mapped. Characters already in skip are left out, so each character
     * maps to one code page.
     */
    private static Map<String, Byte> table(String charsetName, Map<String, Byte> skip) {
        Map<String, Byte> map = new HashMap<String, Byte>();
        Charset charset = Charset.forName(charsetName);
        for (int b = 0x80; b <= 0xFF; b++) {
            String c = new String(new byte[] { (byte) b }, charset);
            // Bytes a code page leaves undefined decode to U+FFFD and are dropped rather than
            // mapped.
            if (c.length() == 1 && c.charAt(0) != '\uFFFD' && (skip == null || !skip.containsKey(c))) {
                map.put(c, (byte) b);
            }
        }
        return map;
    }
}
