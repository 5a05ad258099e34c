package cn.jaltevex.wtandroidjar;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Test;

/**
 * SYS on its fixed paths, made for the run (as root) and removed after: /data/system/default_mac
 * and /dev/mxc_iim (a plain file here). GPIO's /sys paths cannot be made, so GPIO does not run here.
 */
public class SysTest {
    @Test
    public void keepsTheDefaultMacAndReadsTheUniqueId() throws Exception {
        File data = new File("/data"), iim = new File("/dev/mxc_iim");
        // Checked before mkdirs, so the finally block removes /data only if this test made it.
        boolean madeData = !data.exists();
        new File("/data/system").mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(iim, "rw")) {
            for (int i = 0; i < 8; i++) {
                // Bytes 0x1a to 0x21 are written every 4 bytes from 0x820. readUniqueID gives back
                // those eight bytes.
                f.seek(0x820 + 4 * i);
                f.write(0x1a + i);
            }
            SYS sys = new SYS();
            // Spaces are dropped and each part is padded to two upper-case hex digits: " a"
            // becomes 0A.
            assertEquals(true, sys.setDefaultMAC(" a:B:0c : d:e:f "));
            assertEquals("0A:0B:0C:0D:0E:0F", sys.getDefaultMAC());
            assertEquals("0A:0B:0C:0D:0E:0F", sys.get_Default_MAC());
            long open = openCount(iim);
            assertEquals("0x1a  0x1b  0x1c  0x1d  0x1e  0x1f  0x20  0x21  ", sys.readUniqueID());
            // The same count before and after shows readUniqueID closed the file.
            assertEquals(open, openCount(iim));
        } finally {
            iim.delete();
            // Files go first: File.delete does not remove a directory that is not empty.
            new File("/data/system/default_mac").delete();
            new File("/data/system").delete();
            if (madeData) data.delete();
        }
    }

    /** How many of this process's open file descriptors refer to the file. */
    static long openCount(File file) throws IOException {
        long n = 0;
        // Linux only. Canonical paths resolve the fd links and also symlinks such as /dev/ttySAC1,
        // so a pty matches its link.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(file.getCanonicalFile())) n++;
        }
        return n;
    }
}
