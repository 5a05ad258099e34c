/*
 * Fetches a URL over HTTP into the cache folder on a worker thread and hands the outcome to the
 * Observers. The first addObserver call starts the single download, and later observers only join
 * the notification. installPack then opens a downloaded APK with the system package installer.
 */
package com.quaberel.xwalk.modules;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.quaberel.xwalk.BaseWebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

/**
 * Downloads one file into the app's cache folder on a background thread. The download starts when
 * the first observer is added; observers then get the downloaded File, or null on failure. The
 * token goes with the request as a bearer credential; progress in percent goes to the page's
 * progress callback.
 */
public class G2DownloadService extends Observable {
    private static final int DEFAULT_TIMEOUT_SECONDS = 60;
    private final String url;
    private final Context context;
    private final String fileName;
    private final String token;
    private final String jsProgressCallback;
    private final int timeoutSeconds;
    /**
     * Guarded by the synchronized addObserver, so each instance starts at most one download
     * thread.
     */
    private boolean started = false;

    public G2DownloadService(String url, Context context, String fileName, String token, String jsProgressCallback) {
        this(url, context, fileName, token, jsProgressCallback, DEFAULT_TIMEOUT_SECONDS);
    }

    public G2DownloadService(String url, Context context, String fileName, String token, String jsProgressCallback, int timeoutSeconds) {
        this.url = url;
        this.context = context;
        // Without a file name the URL's last path segment names the file, e.g. .../app-release.apk
        // gives app-release.apk.
        this.fileName = fileName != null ? fileName : Uri.parse(url).getLastPathSegment();
        this.token = token;
        this.jsProgressCallback = jsProgressCallback;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        if (!started) {
            started = true;
            new Thread(new Runnable() {
                public void run() {
                    File file = download();
                    // setChanged must come first or Observable sends nothing; observers run on
                    // this worker thread, not the UI thread.
                    setChanged();
                    notifyObservers(file);
                }
            }).start();
        }
    }

    private File download() {
        // Slashes become underscores so the name stays one file directly in the cache folder, e.g.
        // a/b.apk is saved as a_b.apk.
        File target = new File(context.getCacheDir(), fileName.replace('/', '_'));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The timeout is given in seconds and converted to the milliseconds HttpURLConnection
            // expects, for both connect and each read.
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("MO", "Download of " + url + " failed: " + connection.getResponseCode());
                return null;
            }
            long length = connection.getContentLength();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // getContentLength is -1 when no length is sent, so progress then stays at 0;
                    // with 5000000 bytes in total and 2500000 done the value is 50, and done*100
                    // is long so large files do not overflow.
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != lastPercent && jsProgressCallback != null) {
                        lastPercent = percent;
                        // The context must be a BaseWebViewActivity whenever a progress callback
                        // is given; otherwise the ClassCastException is caught below and the
                        // download counts as failed.
                        BaseWebViewActivity activity = (BaseWebViewActivity) context;
                        Utils.executeJavascript(activity, activity.getWebView(), jsProgressCallback + "(" + percent + ")");
                    }
                }
            }
            return target;
        } catch (Exception e) {
            Log.e("MO", "Download of " + url + " failed", e);
            // A partly written file is removed so no observer sees a truncated download.
            target.delete();
            return null;
        }
    }

    public void installPack(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // From Android N a file URI cannot be handed to another app, so a content URI from the
        // FileProvider with authority <package>.files is used and the grant flag lets the
        // installer read it.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".files", apk)
                : Uri.fromFile(apk);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
