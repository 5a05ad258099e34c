/*
 * Bridges Java callers to a native library for three USB devices: a printer, a magnetic stripe
 * reader and a mifare card reader. Each send method passes an int array to its native counterpart.
 * On a negative result or a throw it runs modifyUSBBusMode, which changes ownership of the USB
 * device nodes through su; only a negative result is retried, and only once. The other static
 * helpers convert between hex text and int arrays for building and logging payloads.
 */
package cn.jaltevex.wtandroidjar;

import android.os.SystemClock;
import android.system.Os;

import java.io.IOException;
import java.io.OutputStream;

public class UsbIO {
    static {
        // Loads the native library behind every native method in this class, once, when the class
        // is initialized.
        System.loadLibrary("usb");
    }

    public static native void setVidAndPidRfid(int vid, int pid);

    public static native void setVidAndPidPrn(int vid, int pid);

    public static native void setVidAndPidMsr(int vid, int pid);

    /**
     * 打印机接口,向usb打印设备发送指定的打印指令
     * 
     * @param data
     *            指定要打印的内容,比如文字
     * @param len
     *            被打印的字节长度
     * @return 返回实际发送的数据len, 如果发送失败,将返回-1
     */
    public static int sendDataPrn(int[] data, int len) {
        int ret = -1;
        try {
            ret = sendUSBDataPrn(data, len);
            // A negative result causes one retry after giving this app the nodes in /dev/bus/usb;
            // the retry result is returned as is.
            if (ret < 0) {
                modifyUSBBusMode();
                ret = sendUSBDataPrn(data, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            modifyUSBBusMode();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            modifyUSBBusMode();
        }
        return ret;
    }

    /**
     * 磁条卡,向MSR磁条卡发送使能信号或禁用信号
     * 
     * @param data
     *            使能信号或禁用信号
     * @param len
     *            发送数据的字节长度
     * @return 返回实际发送的数据len, 如果发送失败,将返回-1
     */
    public static int sendDataMsr(int[] data, int len) {
        int ret = -1;
        try {
            ret = sendUSBDataMsr(data, len);
            // Same retry and catch rules as sendDataPrn.
            if (ret < 0) {
                modifyUSBBusMode();
                ret = sendUSBDataMsr(data, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            modifyUSBBusMode();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            modifyUSBBusMode();
        }
        return ret;
    }

    /**
     * mifare卡,向mifare卡发送指令
     * 
     * @param data
     *            指令命令
     * @param len
     *            指令命令字节长度
     * @return 返回实际发送的数据len, 如果发送失败,将返回-1
     */
    public static int sendDataRfid(int[] data, int len) {
        int ret = -1;
        try {
            ret = sendUSBDataRfid(data, len);

            if (ret < 0) {
                modifyUSBBusMode();
                ret = sendUSBDataRfid(data, len);
            }

        } catch (Exception e) {
            e.printStackTrace();
            modifyUSBBusMode();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            modifyUSBBusMode();
        }
        return ret;
    }

    /**
     * Runs as root to make this app the owner of the USB device nodes (their group keeps its
     * access, other apps get none), then waits 100 ms before the caller retries.
     */
    public static void modifyUSBBusMode() {
        execCmd("chown " + Os.getuid() + " /dev/bus/usb/*/*  ");
        SystemClock.sleep(100);
    }

    public static void execCmd(String command) {
        Process process = null;
        OutputStream dos = null;
        try {
            // Starts a root shell with no arguments and feeds it the command through its standard
            // input, not as an argument.
            process = Runtime.getRuntime().exec("su", null, null);
            dos = process.getOutputStream();
            dos.write(command.getBytes("ASCII"));
            dos.flush();
            if (dos != null) {
                // Closing stdin ends the shell's input, so the shell runs the command and exits;
                // without this, waitFor would block.
                dos.close();
                dos = null;
            }
            process.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // destroy() runs on every path, including a failed write or an interrupted wait,
                // so no su process is left running.
                process.destroy();
            }
        }
    }

    /**
     * 调试函数,将传入的字节流字节转换为字符串
     * 
     * @param data
     *            输出内容整型构成的字节流
     * @param len
     *            输出内容字符串长度
     * @return 返回输出内容整型构成的字节流构成的字符串
     */
    public static String convert2String(int data[], int len) {
        if (len < 1) {
            return "";
        }
        StringBuilder outPutData = new StringBuilder();
        String temp = "";
        for (int i = 0; i < len; i++) {
            temp = Integer.toHexString(data[i] & 0xff);
            if (temp.length() == 1) {
                temp = '0' + temp;
            }
            temp = temp.toUpperCase();
            outPutData.append(temp);
            // Adds a newline after every 16th byte. Example: data {0x01, 0xFF} with len 2 gives
            // "01FF". len must not exceed data.length.
            if (i > 0 && (i + 1) % 16 == 0) {
                outPutData.append("\n");
            }
        }
        return outPutData.toString();
    }

    public static int[] convertStringToIntArr(String value) {
        int[] bytes = null;
        int len = value.length();
        // An odd-length string gets a trailing '0', so "ABC" becomes "ABC0" and yields {0xAB,
        // 0xC0}. An empty string yields an empty array.
        boolean isodd = len % 2 == 1;
        len = len / 2 + (isodd ? 1 : 0);
        bytes = new int[len];

        if (isodd) {
            value += "0";
        }

        for (int i = 0; i < len; i++) {
            String sub = value.substring(i * 2, i * 2 + 2);
            try {
                bytes[i] = Integer.parseInt(sub, 16);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return bytes;
    }

    private native static int sendUSBDataPrn(int[] data, int len);

    private native static int sendUSBDataMsr(int[] data, int len);

    private native static int sendUSBDataRfid(int[] data, int len);
}
