/*
 * Queries StatFs afresh on each call and divides byte counts by 1 MiB, rounding down.
 */
package com.quaberel.xwalk.modules.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * Sizes in megabytes of the internal data partition (false) or the external storage (true).
 */
public class DiskUtils {
    private static final long MEGA_BYTE = 1048576;

    private static StatFs stat(boolean external) {
        return new StatFs((external ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory()).getPath());
    }

    public static long totalSpace(boolean external) {
        return stat(external).getTotalBytes() / MEGA_BYTE;
    }

    public static long freeSpace(boolean external) {
        return stat(external).getAvailableBytes() / MEGA_BYTE;
    }

    public static long busySpace(boolean external) {
        // Each part is rounded down separately, so 10.9 MB total and 2.9 MB free give 10 − 2 = 8.
        return totalSpace(external) - freeSpace(external);
    }
}
