/*
 * addFolder collects folders; zipAndUpload then walks them depth first, builds the whole archive
 * in a byte array in memory and sends it as one POST body. With no folders added, an empty zip is
 * still posted.
 */
package com.quaberel.xwalk.modules.utils;

import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the added folders (entry names relative to the base folder) and posts the zip to the upload
 * URL. zipAndUpload answers with the server's reply, or a text starting with "ERROR".
 */
public class Backup {
    private final File baseDir;
    private final String uploadUrl;
    private final List<File> folders = new ArrayList<>();

    public Backup(File baseDir, String uploadUrl) {
        this.baseDir = baseDir;
        this.uploadUrl = uploadUrl;
    }

    public void addFolder(File folder) {
        folders.add(folder);
    }

    public String zipAndUpload() {
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // The ZipOutputStream must be closed before the upload so its central directory is
            // written; without it the archive would not be readable.
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                for (File folder : folders) {
                    addToZip(zip, folder);
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            try (OutputStream out = connection.getOutputStream()) {
                zipped.writeTo(out);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // E.g. a 500 reply gives "ERROR: 500 Internal Server Error".
                return "ERROR: " + code + " " + connection.getResponseMessage();
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                IOUtils.copy(in, reply);
            }
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return reply.toString("UTF-8");
        } catch (IOException e) {
            Log.e("MO", "Backup upload failed", e);
            return "ERROR: " + e;
        }
    }

    private void addToZip(ZipOutputStream zip, File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null for a folder that cannot be read; that folder is then treated
            // as empty instead of failing the backup. Empty folders get no entry.
            for (File child : children == null ? new File[0] : children) {
                addToZip(zip, child);
            }
            return;
        }
        // Entry names come from URI relativize, e.g. base /data/app/ and file /data/app/db/x.db
        // give db/x.db; a file outside baseDir keeps its full path.
        zip.putNextEntry(new ZipEntry(baseDir.toURI().relativize(file.toURI()).getPath()));
        try (InputStream in = new FileInputStream(file)) {
            IOUtils.copy(in, zip);
        }
        zip.closeEntry();
    }
}
