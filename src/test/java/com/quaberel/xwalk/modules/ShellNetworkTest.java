/*
 * Checks the network jobs of the page's System object against an HTTP server that each test starts
 * on a free port of 127.0.0.1. setUp builds the activity and takes the object registered on its
 * web view. It also installs one handler that records each request in seen and answers from
 * content, with 404 for any path that has no bytes. Asynchronous jobs reply by evaluating
 * JavaScript in the web view, and callback runs the main looper until that script names an
 * expected callback. Tests add the bodies they need to content before they call a job.
 */
package com.quaberel.xwalk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.webkit.WebView;

import com.quaberel.xwalk.BaseWebViewActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Shell jobs of the page object System that talk to a server, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ShellNetworkTest {
    private BaseWebViewActivity activity;
    private WebView webView;
    private JsInterface system;
    private HttpServer server;
    private String base;
    /**
     * Response bodies by request path; a path with no entry gets a 404 with no body.
     */
    private final Map<String, byte[]> content = new HashMap<>();
    /**
     * Per path, the last request's method and Authorization header joined by a space ("null" when
     * the header is absent). Under path + " body" it holds the request body as ISO-8859-1 text,
     * where each byte maps to one char, so the exact bytes can be restored later.
     */
    private final Map<String, String> seen = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // The user grants the phone-state permission the network checks read the network type with.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() runs the activity through create, start and resume, so its web view and the
        // interfaces added to it exist.
        activity = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get();
        webView = activity.getWebView();
        // Tests call the System object's methods directly, not through page JavaScript.
        system = (JsInterface) shadowOf(webView).getJavascriptInterface("System");
        // Port 0 lets the OS pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request is recorded before the response is sent, so a synchronous job that has
            // returned has already left its trace here.
            seen.put(path, exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            seen.put(path + " body", new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
            byte[] body = content.get(path);
            // Length -1 sends a 404 with no body; a 200 declares the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        content.put("/ok", "hello".getBytes());
    }

    @After
    public void tearDown() {
        // Stops at once with no grace delay; every test gets a new server in setUp.
        server.stop(0);
    }

    @Test
    public void connectionChecksAnswerOnlineForAServingUrlAndOfflineForAMissingOne() throws Exception {
        // The synchronous check is true for the 200 on /ok and false for the 404 on /missing.
        assertTrue(system.checkConnection(base + "/ok"));
        assertFalse(system.checkConnection(base + "/missing"));
        // The async form replies later through the named callback, with the boolean passed as a
        // quoted string.
        system.checkConnectionAsync(base + "/ok", "conn", 5000);
        assertEquals("conn('true')", callback("conn("));

        // The JSON text carries an online flag and, for a served page, its body under content.
        String online = system.isUrlOnline(base + "/ok");
        assertTrue(online, online.contains("\"online\":true") && online.contains("\"content\":\"hello\""));
        assertTrue(system.isUrlOnline(base + "/missing", 3000).contains("\"online\":false"));
        // A URL without a scheme is reported offline with an error field rather than thrown.
        String noScheme = system.isUrlOnline("127.0.0.1/ok", 3000);
        assertTrue(noScheme, noScheme.contains("\"online\":false") && noScheme.contains("\"error\":"));
        system.isUrlOnlineAsync(base + "/ok", 3000, "urlCb");
        assertTrue(callback("urlCb(").contains("\"online\":true"));
        assertTrue(system.isUrlOnlineCheck(base + "/ok"));
        assertFalse(system.isUrlOnlineCheck(base + "/missing", 3000));
    }

    @Test
    public void withoutANetworkTheUrlChecksAnswerOffline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without active network info the device looks disconnected, so these checks answer false
        // even though the local server is up.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(system.checkConnection(base + "/ok"));
        assertFalse(system.isUrlOnlineCheck(base + "/ok"));
        assertFalse(system.isUrlOnlineCheck(base + "/ok", 3000));
        assertEquals("NOT_CONNECTED", system.getConnectionType());
    }

    @Test
    public void pingReachesTheLocalHost() throws Exception {
        // pingHost answers 0 for the loopback address.
        assertEquals(0, system.pingHost("127.0.0.1"));
        assertTrue(system.ping("127.0.0.1", 2).startsWith("OK: "));
        // isOnline works from the server URL set here, not from a URL argument.
        system.setServerUrl("http://127.0.0.1/");
        assertTrue(system.isOnline().contains("\"online\":true"));
    }

    @Test
    public void staticContentDownloadsUnzipsAndIsVersioned() throws Exception {
        // Before any download, the lookup answers with a text containing NOT_FOUND.
        assertTrue(system.getLocalFile("index.html").contains("NOT_FOUND"));
        File root = system.getMoPath();
        // A stale file in the content folder shows whether a full pack clears what was there.
        assertTrue(new File(root, "old").mkdirs() && new File(root, "old/stale.js").createNewFile());
        // A full pack: a manifest whose version line is 1.0, plus the page file.
        content.put("/static/pack", zip("main.manifest", "CACHE\n#version 1.0\nindex.html\n", "index.html", "<p>pos</p>"));
        // The pack is fetched from base + "/static/" + name, here /static/pack, and the token goes
        // out as a Bearer Authorization header.
        system.downloadApplicationFiles(base + "/static", "pack", "tok", "progress", "done", "failed");
        assertEquals("done()", callback("done(", "failed("));
        assertEquals("GET Bearer tok", seen.get("/static/pack"));
        assertFalse("a full pack replaces the old content", new File(root, "old/stale.js").exists());
        assertTrue(system.applicationFilesAvailable());
        assertEquals("1.0", system.getClientVersion());
        assertTrue(system.updateClientVersion("1.1", "abc123"));
        assertEquals("1.1", system.getClientVersion());
        assertEquals("abc123", system.getLocalGitVersion());
        assertEquals("<p>pos</p>", localFile("index.html"));

        // A pack whose marker entry ends in .diff is laid over the existing files: the version
        // stays 1.1 and app.js is added.
        content.put("/static/diff", zip("only.diff", "", "app.js", "x=1"));
        // A null token and a null progress callback are accepted.
        system.downloadApplicationFiles(base + "/static", "diff", null, null, "done2", "failed");
        assertEquals("done2()", callback("done2(", "failed("));
        assertEquals("a diff pack keeps the rest", "1.1", system.getClientVersion());
        assertEquals("x=1", localFile("app.js"));

        // Nothing is served at /static/gone, so the 404 ends in the failure callback.
        system.downloadApplicationFiles(base + "/static", "gone", null, null, "done3", "failed3");
        assertEquals("failed3()", callback("done3(", "failed3("));
        assertTrue(system.deleteApplicationFiles());
        assertFalse(system.applicationFilesAvailable());
    }

    @Test
    public void modelFileDownloadsIntoTheStaticFolder() throws Exception {
        assertFalse(system.modelFilesAvailable());
        content.put("/model", "weights".getBytes());
        system.getMoPath().mkdirs();
        system.downloadModelFile(base + "/model", "tok", null, "modelDone", "modelFailed");
        String reply = callback("modelDone(", "modelFailed(");
        File model = new File(system.getMoPath(), "model.g2");
        assertEquals("modelDone('file://" + model.getAbsolutePath() + "')", reply);
        assertEquals("weights", new String(Files.readAllBytes(model.toPath())));
        assertTrue(system.modelFilesAvailable());
    }

    @Test
    public void applyUpdateDownloadsThePackageAndAsksAndroidToInstallIt() throws Exception {
        content.put("/app.apk", "apk".getBytes());
        // After the download, the activity is asked to view the file as an Android package through
        // a content URI, and the appRunBefore preference is removed.
        system.applyUpdate(base + "/app.apk", null, "updated", "updateFailed", "progress");
        assertEquals("updated()", callback("updated(", "updateFailed("));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.quaberel.xwalk.files/downloads/app.apk", install.getData().toString());
        assertNull("first-run marker cleared", activity.getPreferences(Context.MODE_PRIVATE).getString("appRunBefore", null));
    }

    @Test
    public void backupZipsTheCashRegisterFoldersAndUploadsThemToTheServer() throws Exception {
        // Two folders on external storage; only Blagajna1 is expected in the backup.
        File sdcard = Environment.getExternalStorageDirectory();
        Files.write(new File(mkdirs(sdcard, "Blagajna1"), "data.txt").toPath(), "sales".getBytes());
        Files.write(new File(mkdirs(sdcard, "other"), "x.txt").toPath(), "no".getBytes());
        content.put("/backup_upload/index.php", "OK".getBytes());
        // getBackup posts to the server URL + /backup_upload/index.php and returns the server's
        // body text.
        system.setServerUrl(base);
        assertEquals("OK", system.getBackup("cb"));
        Map<String, String> entries = new HashMap<>();
        // Encoding back with the same ISO-8859-1 charset restores every byte, so the body can be
        // read as a zip.
        byte[] body = seen.get("/backup_upload/index.php body").getBytes(StandardCharsets.ISO_8859_1);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), new String(readAll(in)));
        }
        // HashMap.toString of one entry gives {name=text}. The zip must hold exactly that one
        // file, with its folder prefix.
        assertEquals("{Blagajna1/data.txt=sales}", entries.toString());
    }

    /** Reads a static file as the page does. The path is relative to the process's folder, which is / on Android. */
    private String localFile(String name) throws Exception {
        // For an absolute path such as /tmp/a/b, split gives ["", "tmp", "a", "b"], so [1] is the
        // first folder, "tmp". A relative link of that name in the working folder then points at
        // /tmp, and the relative lookup resolves.
        Path link = Paths.get(system.getMoPath().getAbsolutePath().split("/")[1]);
        Files.createSymbolicLink(link, Paths.get("/").resolve(link));
        try {
            return system.getLocalFile(name);
        } finally {
            // Deleting in finally lets the next call create the link again; createSymbolicLink
            // throws if the link already exists.
            Files.delete(link);
        }
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), running queued main-looper tasks each time,
     * and reads only the last evaluated script. For a script holding try{done()}catch(e){...}, it
     * finds "try{done(", skips the four chars of "try{" and cuts before "}catch(e)", giving
     * done().
     */
    private String callback(String... names) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            for (String name : names) {
                // Names are tried in order, so the first listed name wins when a script holds
                // both.
                int at = js == null ? -1 : js.indexOf("try{" + name);
                if (at >= 0) return js.substring(at + 4, js.indexOf("}catch(e)"));
            }
            Thread.sleep(50);
        }
        // fail throws; the return only satisfies the compiler.
        fail("no reply " + names[0]);
        return null;
    }

    private static File mkdirs(File parent, String name) {
        File dir = new File(parent, name);
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        dir.mkdirs();
        return dir;
    }

    /**
     * Arguments alternate entry name and text, and each text is encoded with the platform default
     * charset; an odd count throws on the missing text.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at end of stream; it also stops on 0, which read(byte[])
        // returns only for an empty buffer.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
