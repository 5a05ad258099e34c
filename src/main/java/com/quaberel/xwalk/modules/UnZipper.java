/*
 * Streams each zip entry straight into a file under the destination folder, creating folders as
 * needed, then notifies observers with the outcome on the thread that called unzip.
 */
package com.quaberel.xwalk.modules;

import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip over a folder (existing files are overwritten) and tells its observers "done" or
 * "error". With deleteZip the zip file is removed afterwards.
 */
public class UnZipper extends Observable {
    private final String zipPath;
    private final String destDir;
    private final boolean deleteZip;

    public UnZipper(String zipPath, String destDir, boolean deleteZip) {
        this.zipPath = zipPath;
        this.destDir = destDir;
        this.deleteZip = deleteZip;
    }

    public void unzip() {
        String result = "done";
        File dest = new File(destDir);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File target = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made for file entries too, since a zip need not list
                    // directory entries before their files.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        // IOUtils.copy stops at the end of the current entry, because
                        // ZipInputStream reports end of stream there.
                        IOUtils.copy(zip, out);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("MO", "Unzip error", e);
            result = "error";
        }
        // The zip is deleted even when extraction failed.
        if (deleteZip) {
            new File(zipPath).delete();
        }
        setChanged();
        notifyObservers(result);
    }
}
