/*
 * Reads and writes a MAC address kept as text in a system file, and reads an eight-byte machine ID
 * from a device node. Both MAC readers and the writer pass their text through formatMAC, so what
 * they return or store is either an uppercase colon-separated address or an empty string. Each
 * file error is caught rather than thrown.
 */
package cn.jaltevex.wtandroidjar;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 系统工具类,包括获取默认mac地址的方法和读取机器唯一id的方法。
 **/
public class SYS {
    /**
     * Path shared by both readers and the writer; the MAC is kept there as plain text.
     */
    private static final String DEFAULT_MAC_FILE = "/data/system/default_mac";

    /**
     * 格式化mac地址字符串数 。</br> 注意 此方法只是抽出传入字符串中相邻的前六位十六进制数，组成格式化的mac地址字符串（中间用冒号分隔）。 正确的
     * mac地址字符串必须是六位十六进制数,且相邻的十六进制数之间用冒号分隔,若mac地址字符串存在反馈 可根据需要修改正则表达式校验
     * 
     * @param mac
     * @return 格式化后的mac地址字符串 组成格式化的mac地址字符串（中间用冒号分隔）,不匹配时返回空字符串.
     */
    private final String formatMAC(String mac) {
        // Each of the six groups takes one or two hex digits, whitespace may surround them, and
        // the separator may be an ASCII colon or a full-width colon.
        String regex = "\\s*([0-9a-fA-F]{1,2})\\s*[:：]\\s*([0-9a-fA-F]{1,2})\\s*[:：]\\s*([0-9a-fA-F]{1,2})\\s*[:：]\\s*([0-9a-fA-F]{1,2})\\s*[:：]\\s*([0-9a-fA-F]{1,2})\\s*[:：]\\s*([0-9a-fA-F]{1,2})\\s*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(mac);

        // find() takes the first match anywhere in the input, so text before or after it is
        // ignored. Example: " a:B:0c:d:1:ff " yields 0A:0B:0C:0D:01:FF, since each group is parsed
        // as hex and printed again as two uppercase digits.
        if (matcher.find()) {
            int a1 = Integer.parseInt(matcher.group(1), 16);
            int a2 = Integer.parseInt(matcher.group(2), 16);
            int a3 = Integer.parseInt(matcher.group(3), 16);
            int a4 = Integer.parseInt(matcher.group(4), 16);
            int a5 = Integer.parseInt(matcher.group(5), 16);
            int a6 = Integer.parseInt(matcher.group(6), 16);

            return String.format("%02X:%02X:%02X:%02X:%02X:%02X", a1, a2, a3,
                    a4, a5, a6);
        } else {
            return "";
        }
    }

    /**
     * 获取默认mac地址字符串
     * 
     * @return 默认mac地址
     */
    public String getDefaultMAC() {
        String mac = "";
        CharBuffer cb = CharBuffer.allocate(64);
        File f = new File(DEFAULT_MAC_FILE);
        FileReader fr;
        try {
            fr = new FileReader(f);
            // A single read of at most 64 chars. On an empty file it returns -1, which leaves ms
            // empty, so formatMAC returns "".
            int rl = fr.read(cb);
            fr.close();
            String ms = "";
            if (rl > 0) {
                ms = new String(cb.array(), 0, rl);
            }
            mac = formatMAC(ms);
        } catch (IOException e) {
            mac = "";
        }
        return mac;
    }

    public String get_Default_MAC() {
        String mac = "";
        char[] buf_char = new char[64];
        String buf_string = "";
        File myFile = new File(DEFAULT_MAC_FILE);
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(myFile);
            // The read count is not kept. Unread slots stay as the NUL char, which lies outside
            // any regex match and so does not change what find() returns.
            fileReader.read(buf_char);
            fileReader.close();

            // 整个64字符缓冲区都交给formatMAC处理
            buf_string = new String(buf_char, 0, 64);
            mac = formatMAC(buf_string);
        } catch (IOException e) {
            mac = "";
        }
        return mac;
    }

    /**
     * 设置默认mac
     * 
     * @param mac
     * @return true 设置默认mac地址成功, false 设置默认mac地址失败
     */
    public boolean setDefaultMAC(String mac) {
        File aFile = new File(DEFAULT_MAC_FILE);
        FileWriter fw = null;
        try {
            fw = new FileWriter(aFile);
            // Input that does not match is written as an empty string and the method still returns
            // true; only an IOException gives false.
            fw.write(formatMAC(mac));
            fw.close();
            return true;
        } catch (IOException e) {
            return false;
        }

    }

    /**
     * 读取系统机器码
     * 
     * @return 系统机器码, 如果设备无法打开,将返回空字符串; 读取中途失败时返回已读取的部分
     */
    public String readUniqueID() {
        String uniqueID = "";
        File file_iim = new File("/dev/mxc_iim");
        try {
            RandomAccessFile uniqueIDFile = new RandomAccessFile(file_iim, "r");
            // Reads one byte at each of the eight offsets 0x820, 0x824, and so on up to 0x83C; the
            // bytes between them are skipped.
            for (int i = 0; i < 8; i++) {
                int pos = i * 4 + 0x820;
                uniqueIDFile.seek(pos);
                // At end of file read() returns -1, which the 0xff mask prints as 0xff. Each byte
                // becomes text such as "0x3a  ", with two trailing spaces.
                int ids = uniqueIDFile.read();
                uniqueID = uniqueID
                        + "0x"
                        + String.format("%02x", ids & 0xff)
                        + "  ";
            }
            uniqueIDFile.close();
        } catch (IOException e) {
        }
        return uniqueID;
    }

}
