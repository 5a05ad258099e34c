package cn.jaltevex.wtandroidjar.multiinone;

public class MSRConstants {
    /**
     * HID keyboard scan codes per keyboard layout (index 0: US), one row per printable ASCII
     * character 0x20..0x7F: {modifier (0x02 = left shift), HID usage id}.
     */
    public static int[][][] HID_SCANCODE = { usLayout() };

    private static int[][] usLayout() {
        String plain = "1234567890-=[]\\;'`,./", shifted = "!@#$%^&*()_+{}|:\"~<>?";
        // plain and shifted line up key for key with usage, so '1' and '!' both use 0x1E and
        // differ only by shift.
        int[] usage = { 0x1E, 0x1F, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x2D, 0x2E, 0x2F, 0x30, 0x31,
                0x33, 0x34, 0x35, 0x36, 0x37, 0x38 };
        // One row per character 0x20..0x7F, indexed by c - 0x20.
        int[][] table = new int[96][];
        for (char c = 0x20; c < 0x80; c++) {
            int i;
            if (c >= 'a' && c <= 'z') table[c - 0x20] = new int[] { 0, 0x04 + c - 'a' };
            else if (c >= 'A' && c <= 'Z') table[c - 0x20] = new int[] { 0x02, 0x04 + c - 'A' };
            else if ((i = plain.indexOf(c)) >= 0) table[c - 0x20] = new int[] { 0, usage[i] };
            else if ((i = shifted.indexOf(c)) >= 0) table[c - 0x20] = new int[] { 0x02, usage[i] };
            else table[c - 0x20] = new int[] { 0, c == ' ' ? 0x2C : 0x4C };
        }
        return table;
    }
}
