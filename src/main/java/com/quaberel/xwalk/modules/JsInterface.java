/*
 * Exposes native Android features to JavaScript running in the hosting web view: dialogs and
 * pickers, connectivity checks, Bluetooth and USB printing, downloading and unpacking web content,
 * file storage, device identity and diagnostics. Results reach script in two ways: as direct
 * return values, which are often JSON text or strings starting with ERROR, or later through a call
 * text such as name(args) that is handed to Utils.executeJavascript. Most methods cast mContext to
 * BaseWebViewActivity, and a few cast it to SecondActivity, so the bridge only works inside the
 * matching activity. Shared state includes the content folder from getMoPath, one PrintMod
 * instance, the stored picker callbacks and a static device id cache. Content installation runs in
 * a fixed order: download the archive, optionally wipe the folder, unzip, clear caches, then
 * notify script.
 */
package com.quaberel.xwalk.modules;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.nbbse.mobiprint3.Printer;
import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.BuildConfig;
import com.quaberel.xwalk.R;
import com.quaberel.xwalk.SecondActivity;
import com.quaberel.xwalk.modules.printer.PrintMod;
import com.quaberel.xwalk.modules.printer.UsbPrintMod;
import com.quaberel.xwalk.modules.printer.driver.GenericDriver;
import com.quaberel.xwalk.modules.printer.driver.MobiPrint3;
import com.quaberel.xwalk.modules.printer.driver.JaltevexPrint;
import com.quaberel.xwalk.modules.utils.Backup;
import com.quaberel.xwalk.modules.utils.BluetoothHelper;
import com.quaberel.xwalk.modules.utils.DiskUtils;
import com.quaberel.xwalk.modules.utils.Language;
import com.quaberel.xwalk.modules.utils.Languager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.simple.JSONValue;
import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Each public method marked JavascriptInterface can be called from page script. Work that touches
 * the web view is posted with runOnUiThread so it runs on the UI thread whatever thread the call
 * arrived on.
 */
public class JsInterface extends JavascriptService {

    /**
     * One printer module built from the default Bluetooth adapter and shared by every printer
     * method. Each of those methods calls init on this same instance with its own callback, so all
     * printer work goes through one object.
     */
    private PrintMod pm = new PrintMod(BluetoothAdapter.getDefaultAdapter());

    /**
     * Kept so the anonymous BroadcastReceiver can reach sendData on this bridge, because inside
     * the receiver this refers to the receiver itself.
     */
    private final JsInterface _this = this;

    private Context mApp;
    /**
     * Handler created by crash() to post its delayed runnable.
     */
    private Handler mHandler;
    /**
     * Runnable posted by shutdownAt. When it fires it closes the app through killApp(), that is
     * destroy(false) on the activity. Reusing this one instance lets removeCallbacks find and drop
     * an earlier schedule.
     */
    private Runnable _restartTask = new Runnable() {
        public void run() {
            killApp();
        }
    };
    /**
     * Optional override for the web content folder. When it is null, getMoPath falls back to the
     * internal directory named static from AppFolder.
     */
    public File moPath;
    public Activity activity;
    /**
     * File URI of the content folder as text. applicationFilesAvailable and
     * downloadApplicationFiles fill it in and getLocalBaseUri returns it, so it stays null until
     * one of those has run.
     */
    public String localBaseUri;
    /**
     * Script function names saved by datePicker and timePicker. The dialog listeners read these
     * fields when the user confirms, so opening a new picker replaces the name that an earlier,
     * still open picker will call.
     */
    private String dateCallback, timeCallback;
    /**
     * SQL storage objects passed in at construction and returned as they are by dbStorage and
     * dbSafeStorage.
     */
    private SQLDatabase db, dbSafe;
    private DeviceStorage deviceStorage;
    /**
     * Created lazily by shutdownAt on the calling thread. Keeping it lets a later call remove the
     * pending shutdown before it posts a new one.
     */
    private Handler shutDownHandler = null;

    public static Printer print;

    /**
     * Static cache for getDeviceId, shared by every bridge instance for the life of the process.
     * generateOwnDeviceId resets it to null so the next lookup reads the id file again.
     */
    private static String deviceId;

    /**
     * Shows a short toast with the given text on the hosting context.
     */
    @JavascriptInterface
    public void showToast(String toast){
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the page load to the activity's UI thread, so the call returns to script before the
     * page changes.
     */
    @JavascriptInterface
    public void redirect(String url, String fallbackUrl) {
        final String realUrl = url;
        final String fallback = fallbackUrl;
        final BaseWebViewActivity t = (BaseWebViewActivity)mContext;
        t.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("MO", "Actual WebView redirect to: " + realUrl + ", with fallback to: " + fallback);
                t.getWebView().loadUrl(realUrl, null);
            }
        });
    }

    @JavascriptInterface
    public void redirect(String url) {
        redirect(url, null);
    }

    /**
     * Crashes the app on purpose for testing. One second later the posted runnable divides by
     * zero, and nothing catches the ArithmeticException. The Handler is bound to the calling
     * thread, so that thread must have a Looper.
     */
    @JavascriptInterface
    public void crash() {
        mHandler = new Handler();
        Runnable _task = new Runnable() {
            public void run() {
                Log.d("MO", "TEST CRASH!");
                int x = 1/0;
            }
        };

        // post task that divides by zero
        mHandler.postDelayed(_task, 1000L);
    }

    @JavascriptInterface
    public boolean isSelfHostedApk() {
        return ((BaseWebViewActivity)mContext).getSelfHostedApk();
    }

    @JavascriptInterface
    public String getBootstrapUri() {
        Log.d("MO", "Requesting Bootstrap URL = " + ((BaseWebViewActivity)mContext).getBootstrapUri());
        return ((BaseWebViewActivity)mContext).getBootstrapUri();
    }

    /**
     * Reads main.manifest from the content folder and returns the second space-separated token of
     * the first line that starts with #version. For example, the line '#version 2.4.1' yields
     * '2.4.1' and a bare '#version' yields null. It also returns null when the folder is missing
     * or unreadable, the manifest is absent, no such line exists or reading fails.
     */
    @JavascriptInterface
    public String getClientVersion() {
        final File new_root = getMoPath();

        File main_manifest = new_root.exists() && new_root.isDirectory() && new_root.canRead() ? new File(new_root.getAbsolutePath() + "/main.manifest") : null;
        boolean local_content_is_valid = main_manifest != null && main_manifest.exists();

        if (!local_content_is_valid)
            return null;

        // The stream is opened separately so that a manifest which vanished after the exists check
        // returns null instead of throwing.
        FileInputStream fis;
        try {
            fis = new FileInputStream(main_manifest);
        } catch (FileNotFoundException e) {
            return null;
        }

        DataInputStream in = new DataInputStream(fis);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String strLine;
        String version = null;
        try {
            while ((strLine = br.readLine()) != null) {
                if (strLine.startsWith("#version")) {
                    String[]  data = strLine.split(" ");
                    if (data.length > 1) {
                        version = data[1];
                    }
                    // Returns at the first matching line, so later #version lines are ignored. The
                    // finally block still closes both streams before the value is returned.
                    return version;
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
                fis.close();
            } catch (IOException e) {
            }
        }
        return version;
    }

    /**
     * Looks up the PackageInfo for the package of mContext; ComponentName only supplies that
     * package name here. Returns versionName, or null when the package manager cannot find the
     * package.
     */
    @JavascriptInterface
    public String getVersion() {
        try {
            ComponentName comp = new ComponentName(mContext, getClass());
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            Log.i("MO", "Version: " + pinfo.versionName);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    /**
     * Same lookup as getVersion, but returns the integer versionCode as a decimal string, e.g. 57
     * becomes '57'.
     */
    @JavascriptInterface
    public String getVersionCode() {
        try {
            ComponentName comp = new ComponentName(mContext, getClass());
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return String.valueOf(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Lets script write an info line under the MO tag.
     */
    @JavascriptInterface
    public void Log(String msg) {
        Log.i("MO",msg);
    }

    /**
     * Shows a non-cancelable message box with one OK button. Nothing is reported back to script,
     * and show() returns without waiting for the user.
     */
    @JavascriptInterface
    public void alert(String title, String message) {
        new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Takes a JSON object with the optional keys title, message, yesLabel, noLabel, yesCallback
     * and noCallback. Missing labels fall back to the platform's yes and no strings. The chosen
     * button runs yesCallback(true) or noCallback(false) in the page. Invalid JSON makes
     * JSONValue.parse return null, and the method then returns without showing anything.
     */
    @JavascriptInterface
    public void confirm(String params) {
        Map<String, String> map = (Map<String, String>) JSONValue.parse(params);
        if (map == null)
            return;

        String title = (map.containsKey("title")) ? map.get("title") : "";
        String message = (map.containsKey("message")) ? map.get("message") : "";
        String yesLabel = (map.containsKey("yesLabel")) ? map.get("yesLabel") : mContext.getResources().getString(android.R.string.yes);
        String noLabel = (map.containsKey("noLabel")) ? map.get("noLabel") : mContext.getResources().getString(android.R.string.no);
        final String yesCallback = (map.containsKey("yesCallback")) ? map.get("yesCallback") : null;
        final String noCallback = (map.containsKey("noCallback")) ? map.get("noCallback") : null;

        AlertDialog.Builder b = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (yesCallback != null) {
                            Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), yesCallback+"(true)");
                        }
                    }
                })
                .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (noCallback != null) {
                            Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), noCallback+"(false)");
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        // A cancel, such as the back button, is reported as no, so script also gets an answer when
        // the dialog closes that way.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (noCallback != null) {
                    Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), noCallback+"(false)");
                }
            }
        });

        b.show();
    }

    /**
     * Returns the DeviceStorage given to the constructor.
     */
    @JavascriptInterface
    public DeviceStorage deviceStorage() {
        return deviceStorage;
    }
    /**
     * Keeps app both as mContext, the activity most methods cast to BaseWebViewActivity, and as
     * mApp through getApplicationContext. The storage objects are stored as given.
     */
    public JsInterface(Context app, SQLDatabase db, SQLDatabase dbSafe, DeviceStorage deviceStorage) {
        mApp = app.getApplicationContext();
        mContext = app;
        this.db = db;
        this.dbSafe = dbSafe;
        this.deviceStorage = deviceStorage;
    }

    /**
     * The hosting activity. Although its type is Context, most methods cast it to
     * BaseWebViewActivity and a few to SecondActivity, so a different host causes
     * ClassCastException when such a method is called.
     */
    Context mContext;

    /**
     * Sends an HTTP GET to url on a single-thread executor, then blocks the calling thread in
     * future.get for up to timeout milliseconds, so script waits until the check ends or times
     * out. On completion the callback gets the result in quotes: cb('true') for status 200 and
     * cb('false') for any other status. No active network, an exception or an expired wait give an
     * unquoted cb(false), so script must accept both forms.
     */
    @JavascriptInterface
    public void checkConnectionAsync(final String url, final String jsCallbackFn, final long timeout) {
        Log.d("MO", "Checking connection async:" +url);

        ExecutorService executor = Executors.newSingleThreadExecutor();

        final Future future = executor.submit(new Callable<Void>() {
            public Void call() throws Exception {
                // An active network that is connected or connecting is required before any request
                // is made; otherwise the callback gets false at once.
                ConnectivityManager conMgr =  (ConnectivityManager)mContext.getSystemService (Context.CONNECTIVITY_SERVICE);
                if (conMgr.getActiveNetworkInfo() != null
                        && conMgr.getActiveNetworkInfo().isConnectedOrConnecting ()) {
                    try {
                        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        trustStore.load(null, null);
                        DefaultHttpClient client = new DefaultHttpClient();

                        // The client is rebuilt on its own scheme registry: http goes through the
                        // plain socket factory on port 80 and https through EasySSLSocketFactory
                        // on port 443. SingleClientConnManager serves one connection at a time,
                        // which is enough for this single request.
                        SchemeRegistry registry = new SchemeRegistry();

                        Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
                        registry.register(http);

                        Scheme https = new Scheme("https", new EasySSLSocketFactory(), 443);
                        registry.register(https);

                        SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
                        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

                        HttpGet httpGet = new HttpGet(url);
                        HttpParams httpParameters = new BasicHttpParams();
                        // This 20 second limit covers only establishing the connection. The
                        // overall wait is bounded separately by timeout in future.get.
                        int timeoutConnection = 20000;
                        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                        httpGet.setParams(httpParameters);
                        httpClient.setParams(httpParameters);

                        HttpResponse _response = httpClient.execute(httpGet);
                        boolean http_ok = _response.getStatusLine().getStatusCode() == 200;

                        Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsCallbackFn + "('"+http_ok+"')");

                    } catch (Exception e) {
                        Log.e("MO", "Greška u provjeri veze", e);
                        Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsCallbackFn+"(false)");
                    }
                } else {
                    Log.e("MO", "No network info available, so no network!");
                    Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsCallbackFn + "(false)");
                }
                return null;
            }
        });

        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e("MO", "Greška u provjeri veze", e);
            Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsCallbackFn + "(false)");
        }

        executor.shutdown(); // This does not cancel the already-scheduled task.
    }

    /**
     * Checks reachability by resolving a fixed public host name through DNS instead of making an
     * HTTP request. Like checkConnectionAsync, it blocks the caller for up to timeout
     * milliseconds. A resolved address gives cb(true); no network, a failed lookup or an expired
     * wait give cb(false).
     */
    @JavascriptInterface
    public void checkGlobalConnectionAsync(final String jsCallbackFn, final long timeout) {
        Log.d("MO", "Checking connection async Quick");

        ExecutorService executor = Executors.newSingleThreadExecutor();

        final Future future = executor.submit(new Callable<Void>() {
            public Void call() throws Exception {
                ConnectivityManager conMgr =  (ConnectivityManager)mContext.getSystemService (Context.CONNECTIVITY_SERVICE);
                if (conMgr.getActiveNetworkInfo() != null
                        && conMgr.getActiveNetworkInfo().isConnectedOrConnecting ()) {
                    try {
                        // getByName throws UnknownHostException when resolution fails, which the
                        // catch turns into cb(false).
                        InetAddress ipAddr = InetAddress.getByName("google.com");
                        if (ipAddr != null && ! ipAddr.equals("")) {
                            Log.d("MO", "Google IP:" + ipAddr.toString());
                            Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsCallbackFn + "(true)");
                        }

                    } catch (Exception e) {
                        Log.e("MO", "Greška u provjeri veze", e);
                        Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsCallbackFn+"(false)");
                    }
                } else {
                    Log.e("MO", "No network info available, so no network!");
                    Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsCallbackFn + "(false)");
                }
                return null;
            }
        });

        try {
            future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e("MO", "Greška u provjeri veze", e);
            Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsCallbackFn + "(false)");
        }

        executor.shutdown(); // This does not cancel the already-scheduled task.
    }

    /**
     * Synchronous form that returns true only when the GET answers with status 200, so 404 or 500
     * give false. The connection timeout here is 4 seconds, and both exceptions and a missing
     * network return false.
     */
    @JavascriptInterface
    public boolean checkConnection(String url) {
        Log.d("MO", "Checking connection: " +url);
        ConnectivityManager conMgr =  (ConnectivityManager)mContext.getSystemService (Context.CONNECTIVITY_SERVICE);
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isConnectedOrConnecting ()) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                DefaultHttpClient client = new DefaultHttpClient();

                SchemeRegistry registry = new SchemeRegistry();

                Scheme http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
                registry.register(http);

                Scheme https = new Scheme("https", new EasySSLSocketFactory(), 443);
                registry.register(https);

                SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
                DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

                HttpGet httpGet = new HttpGet(url);
                HttpParams httpParameters = new BasicHttpParams();
                int timeoutConnection = 4000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

                httpGet.setParams(httpParameters);
                httpClient.setParams(httpParameters);

                HttpResponse _response = httpClient.execute(httpGet);
                return _response.getStatusLine().getStatusCode() == 200;

            } catch (Exception e) {
                Log.e("MO", "Greška u provjeri veze", e);
                return false;
            }

        } else {
            Log.e("MO", "No network info available, so no network!");
        }
        return false;
    }

    /**
     * Passes the host to NetworkUtil and returns its integer result unchanged. The no-argument
     * form uses the current server URL from the activity.
     */
    @JavascriptInterface
    public int pingHost(String host) throws IOException, InterruptedException {
        return NetworkUtil.pingHost(host);
    }
    @JavascriptInterface
    public int pingHost() throws IOException, InterruptedException {
        return pingHost(getServerUrl());
    }

    /**
     * Returns NetworkUtil's text for the given host and ping count. The no-argument form pings the
     * server URL 2 times.
     */
    @JavascriptInterface
    public String ping(String host, Integer pings) throws IOException, InterruptedException {
        return NetworkUtil.ping(host, pings);
    }
    @JavascriptInterface
    public String ping() throws IOException, InterruptedException {
        return ping(getServerUrl(), 2);
    }

    /**
     * Takes the map from NetworkUtil.isOnline and adds operator, networkType and host before
     * serialising it, so script gets reachability and radio details in one JSON object. The
     * no-argument form targets the server URL with 2 pings.
     */
    @JavascriptInterface
    public String isOnline(String host, Integer pings) throws IOException, InterruptedException {
        Map info = NetworkUtil.isOnline(host, pings, mContext);
        Map myPhoneInfo = getMyPhoneInfo();
        info.put("operator", myPhoneInfo.get("networkOperatorName"));
        info.put("networkType", myPhoneInfo.get("networkType"));
        info.put("host", host);

        return JSONValue.toJSONString(info);
    }
    @JavascriptInterface
    public String isOnline() throws IOException, InterruptedException {
        return isOnline(getServerUrl(), 2);
    }

    /**
     * Boolean form of isUrlOnline. It parses the JSON and returns false only when the online key
     * is exactly false or something throws; a missing online key keeps the default true. For
     * example '{"online":false}' gives false and '{"url":"x"}' gives true. The return inside
     * finally makes every path return the computed flag.
     */
    @JavascriptInterface
    public boolean isUrlOnlineCheck(String url, int timeout) {
        boolean online = true;
        try {
            String isUrlOnline = isUrlOnline(url, timeout);
            Map map = (Map) JSONValue.parse(isUrlOnline);
            Boolean reportedOnline = (Boolean)map.get("online");
            Log.d("MO",isUrlOnline);
            if (reportedOnline != null && !reportedOnline) {
                online = false;
            }
        } catch (Exception e) {
            online = false;
            Log.i("MO", "Greška u provjeri veze", e);
        } finally {
            return online;
        }
    }

    /**
     * Same as the two-argument form, using isUrlOnline's 4 second default and without logging the
     * raw JSON.
     */
    @JavascriptInterface
    public boolean isUrlOnlineCheck(String url) {
        boolean online = true;
        try {
            String isUrlOnline = isUrlOnline(url);
            Map map = (Map) JSONValue.parse(isUrlOnline);
            Boolean reportedOnline = (Boolean)map.get("online");
            if (reportedOnline != null && !reportedOnline) {
                online = false;
            }
        } catch (Exception e) {
            online = false;
            Log.i("MO","Greška u provjeri veze", e);
        } finally {
            return online;
        }
    }

    /**
     * Runs NetworkUtil.getUrl on a single-thread executor and waits up to timeoutMilliSec, the
     * same value getUrl gets as its own timeout. On completion, operator, networkType and url are
     * added to the map and the result is returned as JSON text. When the wait expires or the task
     * fails, the preset '{"online":false}' is returned instead. shutdown in finally only stops the
     * executor from taking new work and does not interrupt a running task.
     */
    @JavascriptInterface
    public String isUrlOnline(final String url, final int timeoutMilliSec) throws IOException, InterruptedException {
        ExecutorService executor = Executors.newSingleThreadExecutor();

        final Future future = executor.submit(new Callable<String>() {
            public String call() throws Exception {
                Map info = NetworkUtil.getUrl(url, timeoutMilliSec, mContext);
                Log.d("MO", "interface online: " + info.get("online"));
                Map myPhoneInfo = getMyPhoneInfo();
                info.put("operator", myPhoneInfo.get("networkOperatorName"));
                info.put("networkType", myPhoneInfo.get("networkType"));
                info.put("url", url);

                String jsonText = JSONValue.toJSONString(info);
                Log.d("MO", jsonText);
                return jsonText;
            }
        });

        String result = "{\"online\":false}";
        try {
            result = (String) future.get(timeoutMilliSec, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e("MO", "Greška u provjeri veze", e);
        } finally {
            executor.shutdown();
        }

        return result;
    }

    /**
     * Starts a new thread so the calling script returns at once. That thread runs isUrlOnline on
     * another executor and waits up to the same timeout. On success the JSON text is inserted as a
     * literal, giving cb({"online":true,...}); on failure or timeout it calls cb(false).
     */
    @JavascriptInterface
    public void isUrlOnlineAsync(final String url, final int timeoutMilliSec, final String jsCallbackFn) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                ExecutorService executor = Executors.newSingleThreadExecutor();

                final Future future = executor.submit(new Callable<Void>() {
                    public Void call() throws Exception {
                        String res = isUrlOnline(url, timeoutMilliSec);
                        Utils.executeJavascript((BaseWebViewActivity) mContext, ((BaseWebViewActivity) mContext).getWebView(), jsCallbackFn + "(" + res + ")");
                        return null;
                    }
                });

                try {
                    future.get(timeoutMilliSec, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Log.e("MO", "Greška u provjeri veze", e);
                    Utils.executeJavascript((BaseWebViewActivity) mContext, ((BaseWebViewActivity) mContext).getWebView(), jsCallbackFn + "(false)");
                }

                executor.shutdown(); // This does not cancel the already-scheduled task.
            }
        };
        thread.start();
    }


    /**
     * Uses a default timeout of 4000 ms.
     */
    @JavascriptInterface
    public String isUrlOnline(String url) throws IOException, InterruptedException {
        return isUrlOnline(url, 4000);
    }

    /**
     * Returns the main SQLDatabase from the constructor; dbSafeStorage below returns the second
     * one.
     */
    @JavascriptInterface
    public SQLDatabase dbStorage() {
        return db;
    }
    @JavascriptInterface
    public SQLDatabase dbSafeStorage() {
        return dbSafe;
    }

    /**
     * Shutdown application at specified hour (24H) and minute.
     * Type 0 to indicate 00h
     *
     * @param hourOfDay
     * @param minute
     */
    @JavascriptInterface
    public boolean shutdownAt(int hourOfDay, int minute) {
        // The bounds are inclusive, so hour 24 and minute 60 are accepted. Calendar is lenient by
        // default and rolls them over, e.g. hour 24 becomes 00:00 of the next day.
        if (hourOfDay<0 || hourOfDay>24 || minute<0 || minute>60) {
            return false;
        }

        // Get time
        long now_ms;
        // Both values are epoch-based milliseconds, and their difference is the delay handed to
        // postDelayed.
        long restart_ms;

        // Segment delay needed to restart at desired time
        Calendar time = Calendar.getInstance();
        // The target keeps the current milliseconds because only seconds are zeroed, so the
        // restart lands within one second of the exact minute.
        now_ms = time.getTimeInMillis();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        restart_ms = time.getTimeInMillis() - now_ms;

        // If time is past, add one day
        if (restart_ms < 0) {
            // For example, at 14:30 a call with 2 and 0 first gives about -12.5 hours. One day is
            // added, and the delay becomes about 11.5 hours.
            time.add(Calendar.DATE, 1);
            restart_ms = time.getTimeInMillis() - now_ms;
        }

        // Only schedule when the delay is over one second
        if (restart_ms > 1000) {
            // Cancel previous restart scheduling first
            if (shutDownHandler != null) {
                // Removing the earlier runnable keeps at most one shutdown pending, so the newest
                // call wins. postDelayed's boolean, which says whether the task was queued, is
                // what script receives.
                shutDownHandler.removeCallbacks(_restartTask);
            } else {
                shutDownHandler = new Handler();
            }

            // post task to restart
            return shutDownHandler.postDelayed(_restartTask, restart_ms);
        }

        // A delay of one second or less schedules nothing. For example, asking for the current
        // minute during its first second gives a delay near zero and returns false.
        return false;
    }

    /**
     * Asks the web view to redraw. postInvalidate can be called from any thread, so no UI-thread
     * hop is needed.
     */
    @JavascriptInterface
    public void draw() {
        ((BaseWebViewActivity)mContext).getWebView().postInvalidate();
    }

    // PRINTER

    @JavascriptInterface
    public boolean isPrinterPaired() {
        // Initialises the shared pm with the context only and reports whether it is bonded. This
        // runs synchronously on the calling thread.
        Log.d("MO", "JSI CALL: isPrinterPaired");
        pm.init(mContext);
        return pm.isBonded();
    }

    /**
     * Uses a 60 second timeout for the device list.
     */
    @JavascriptInterface
    public void getPrinterList(final String jsCallbackFn) {
        getPrinterList(jsCallbackFn, 60000);
    }

    /**
     * Queues init and getDeviceList on a new single-thread executor so script returns at once, and
     * results reach script through the callback given to pm.init. Exceptions are only logged, so
     * this method itself never calls the callback on failure.
     */
    @JavascriptInterface
    public void getPrinterList(final String jsCallbackFn, final long timeout) {
        Log.i("MO", "Timeout = " + timeout);
        Log.d("MO", "JSI CALL: getPrinterList");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                try {
                    pm.init(mContext, jsCallbackFn);
                    pm.getDeviceList(timeout);
                } catch (Exception e) {
                    Log.e("MO", "BT Async Exception", e);
                }
                return null;
            }

        }));
    }

    /**
     * Both getters return the selection held by the shared pm.
     */
    @JavascriptInterface
    public String getSelectedPrinterName() {
        return pm.getSelectedPrinter();
    }
    @JavascriptInterface
    public String getSelectedPrinterDriver() {
        return pm.getSelectedDriver();
    }

    /**
     * Uses a default timeout of 20 seconds.
     */
    @JavascriptInterface
    public void selectPrinter(final String jsCallbackFn, final String printer, final String driverClass) {
        selectPrinter(jsCallbackFn, printer, driverClass, 20000);
    }

    /**
     * When driverClass is given, it is loaded by simple name from the printer driver package, e.g.
     * GenericDriver becomes com.quaberel.xwalk.modules.printer.driver.GenericDriver, and passed to
     * init. An unknown name throws ClassNotFoundException, which is only logged, so selectPrinter
     * is never reached. Without a driver, init gets only the context and the callback.
     */
    @JavascriptInterface
    public void selectPrinter(final String jsCallbackFn, final String printer, final String driverClass, final long timeout) {
        Log.d("MO", "JSI CALL: selectPrinter:"+printer);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                try {
                    if (driverClass != null) {
                        pm.init(mContext, jsCallbackFn, Class.forName("com.quaberel.xwalk.modules.printer.driver." + driverClass));
                    } else {
                        pm.init(mContext, jsCallbackFn);
                    }
                    pm.selectPrinter(printer, timeout);
                } catch (Exception e) {
                    Log.e("MO", "BT Async Exception", e);
                }
                return null;
            }
        }));
        // shutdown lets the queued task finish and then ends the executor's thread.
        executor.shutdown();
    }

    /**
     * Selects without a specific driver and with the 20 second default.
     */
    @JavascriptInterface
    public void selectPrinter(String jsCallbackFn, String printer) {
        selectPrinter(jsCallbackFn, printer, null);
    }

    /**
     * Uses a default status timeout of 10 seconds.
     */
    @JavascriptInterface
    public void checkPrinter(String jsCallbackFn) {
        checkPrinter(jsCallbackFn, 10000);
    }
    /**
     * Follows the same background pattern as getPrinterList and asks pm for the printer status
     * within timeout. The answer comes back through the callback given to init.
     */
    @JavascriptInterface
    public void checkPrinter(String jsCallbackFn, long timeout) {
        Log.d("MO", "JSI CALL: checkPrinter");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new FutureTask<>(new Callable<Void>() {
            public Void call() throws Exception {
                try {
                    pm.init(mContext, jsCallbackFn);
                    pm.getStatus(timeout);
                } catch (Exception e) {
                    Log.e("MO", "BT Async Exception", e);
                }
                return null;
            }
        }));
        executor.shutdown();
    }

    /**
     * Uses a 20 second timeout and no extra data.
     */
    @JavascriptInterface
    public void printWithCheck(final String jsCallbackFn, final String printText) {
        printWithCheck(jsCallbackFn, printText, 20000, null);
    }

    @JavascriptInterface
    public void printWithCheck(final String jsCallbackFn, final String printText, final long timeout) {
        printWithCheck(jsCallbackFn, printText, timeout, null);
    }

    /**
     * Parses json into the data map for pm.print, or uses an empty map when json is null, and
     * replaces a timeout of zero or less with 20000 ms. The only difference from printText is that
     * true is passed as the third argument of pm.print. The work runs on a background executor,
     * and exceptions are only logged.
     */
    @JavascriptInterface
    public void printWithCheck(final String jsCallbackFn, final String printText, final long timeout, final String json) {
        final Map<String, Object> data = json != null ? ((Map<String, Object>)JSONValue.parse(json)) : new HashMap<String, Object>();

        long tout = timeout > 0 ? timeout : 20000;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new FutureTask<>(new Callable<Void>() {
            public Void call() throws Exception {
                try {
                    pm.init(mContext, jsCallbackFn);
                    pm.print(printText, tout, true, data);
                } catch (Exception e) {
                    Log.e("MO", "BT Async Exception", e);
                }
                return null;
            }
        }));
        executor.shutdown();
    }

    /**
     * Both short forms default to 20000 ms and no extra data.
     */
    @JavascriptInterface
    public void printText(final String jsCallbackFn, final String printText) {
        printText(jsCallbackFn, printText, 20000, null);
    }

    @JavascriptInterface
    public void printText(final String jsCallbackFn, final String printText, final long timeout) {
        printText(jsCallbackFn, printText, timeout, null);
    }


    /**
     * Logs the request with newlines shown as dots, then works like printWithCheck but passes
     * false as the third argument of pm.print. The same defaults apply: an empty data map when
     * json is null and 20000 ms when timeout is zero or less.
     */
    @JavascriptInterface
    public void printText(final String jsCallbackFn, final String printText, final long timeout, final String json) {
        Log.d("MO", "---------------------------------");
        Log.d("MO", "new print text");
        Log.d("MO", "jsCallbackFn: " + jsCallbackFn);
        Log.d("MO", "text: " + printText.replace("\n", "."));
        Log.d("MO", "timeout: " + timeout);
        Log.d("MO", "data: " + json);
        Log.d("MO", "---------------------------------");

        final Map<String, Object> data = json != null ? ((Map<String, Object>)JSONValue.parse(json)) : new HashMap<String, Object>();

        long tout = timeout > 0 ? timeout : 20000;

        Log.d("MO", "JSI CALL: printText");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new FutureTask<>(new Callable<Void>() {
            public Void call() throws Exception {
                try {
                    pm.init(mContext, jsCallbackFn);
                    pm.print(printText, tout, false, data);
                } catch (Exception e) {
                    Log.e("MO", "BT Async Exception", e);
                }
                return null;
            }
        }));
        executor.shutdown();
    }

    /**
     * Calls init with the text and callback and then start, all on the calling thread, without the
     * executor the other print methods use.
     */
    @JavascriptInterface
    public void print(String printText, String jsCallbackFn) {
        pm.init(mContext, printText, jsCallbackFn);
        pm.start();
    }

    /**
     * Returns the driver names from PrintMod.getDrivers as a JSON array of strings.
     */
    @JavascriptInterface
    public String getPrinterDrivers() {
        List<String> drivers = PrintMod.getDrivers();
        Log.e("MO", drivers.toString());

        return JSONValue.toJSONString(drivers);
    }

    /**
     * True only when the content folder exists and holds model.g2. The null placeholder is never
     * dereferenced, because the second check runs only when the folder exists.
     */
    @JavascriptInterface
    public boolean modelFilesAvailable() {
        File new_root = getMoPath();

        File model_g2 = new_root.exists() ? new File(new_root.getAbsolutePath() + "/model.g2") : null;
        return new_root.exists() && model_g2.exists();
    }

    /**
     * Deletes the whole content folder, but only when applicationFilesAvailable reports valid
     * content. That check has side effects: in developer mode on first boot it clears the
     * first-boot flag and returns false, so nothing is deleted then. Returns false when nothing
     * was deleted or deleteDirectory failed.
     */
    @JavascriptInterface
    public boolean deleteApplicationFiles() {
        if (applicationFilesAvailable()) {
            final BaseWebViewActivity activity = (BaseWebViewActivity)this.mContext;
            final File new_root = getMoPath();

            try {
                FileUtils.deleteDirectory(new_root);
            } catch (IOException e) {
                Log.e("MO", "Cannot delete Application Files");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Content counts as available when the folder from getMoPath is a readable directory holding
     * main.manifest. In developer mode, the first call after boot clears firstBoot and returns
     * false once. Every other call sets localBaseUri to the folder's file URI, whether or not the
     * content is valid.
     */
    @JavascriptInterface
    public boolean applicationFilesAvailable() {
        final BaseWebViewActivity activity = (BaseWebViewActivity)this.mContext;

        Log.d("MO", "Is it first boot? " + activity.firstBoot);
        Log.d("MO", "Is developerMode? " + activity.developerMode);
        if (activity.developerMode && activity.firstBoot) {
            activity.firstBoot = false;
            return false;
        }

        File new_root = getMoPath();

        File main_manifest = new_root.exists() && new_root.isDirectory() && new_root.canRead() ? new File(new_root.getAbsolutePath() + "/main.manifest") : null;
        boolean local_content_is_valid = main_manifest != null && main_manifest.exists();

        this.localBaseUri = Uri.fromFile(new_root).toString();

        Log.d("MO", "Static content is " + (local_content_is_valid ? " " : "not ") + "available.");
        return  local_content_is_valid;
    }

    /**
     * Accepts exactly horizontal, vertical or auto; any other value leaves the orientation
     * unchanged. auto uses FULL_SENSOR.
     */
    @JavascriptInterface
    public void setScreenOrientation(String orientation) {
        if (orientation.equals("horizontal")) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation.equals("vertical")) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation.equals("auto")) {
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Reads git.version from the content folder. readFile reports problems as text starting with
     * ERROR, which becomes an empty string here, and trim removes the line separator readFile
     * appends after each line.
     */
    @JavascriptInterface
    public String getLocalGitVersion() {
        String localGitVersion = readFile(getMoPath().getAbsolutePath() + "/git.version").trim();
        if (localGitVersion.startsWith("ERROR")) {
            Log.e("MO", "getLocalGitVersion: " + localGitVersion);
            localGitVersion = "";
        }
        return localGitVersion;
    }

    /**
     * Returns moPath when it is set, otherwise the internal directory named static from AppFolder.
     * Nothing is cached, so each call without an override asks AppFolder again.
     */
    @JavascriptInterface
    public File getMoPath() {
        File result;

        if (this.moPath != null) {
            result =  this.moPath;
        } else {
            AppFolder appFolder = new AppFolder(mContext);
            result = appFolder.obtainInternDirectory("static");
        }

        return  result;
    }

    /**
     * Downloads _base/path through G2DownloadService, saves it as path.zip and installs it into
     * the content folder once the observer receives the file. If the archive has no only.diff
     * entry, the folder is deleted first so the zip fully replaces the content; with that entry
     * the zip is unpacked over the existing files. After a successful unzip both caches are
     * cleared and jsFinishCallback() runs, while a null download or an unzip error runs
     * jsErrorCallback().
     */
    @JavascriptInterface
    public void downloadApplicationFiles(final String _base, final String path, final String token, final String jsProgressCallback, final String jsFinishCallback, final String jsErrorCallback) {
        final File moPath = this.getMoPath();

        if (moPath == null) {
            Utils.executeJavascript((BaseWebViewActivity) mContext, ((BaseWebViewActivity) mContext).getWebView(), jsErrorCallback + "()");
            Log.e("MO", "SD card removed?");
            return;
        }

        boolean main_manifest_exists = moPath.exists() && moPath.isDirectory() && moPath.canRead() ? new File(moPath.getAbsolutePath() + "/main.manifest").exists() : false;

        G2DownloadService downloadService = new G2DownloadService(_base + "/"  + path, mContext, path + ".zip",  token, jsProgressCallback);

        // The observer receives the downloaded File, or null when the download failed.
        downloadService.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                final File file = (File) data;

                // onlyDiffs returns false for a null file, so calling it before the null check
                // below does not throw.
                boolean diffsOnly = JsInterface.onlyDiffs(file);

                Log.e("MO", "***************");
                Log.e("MO", "diffdiff: " + diffsOnly);

                if (file == null) {
                    Utils.executeJavascript((BaseWebViewActivity) mContext, ((BaseWebViewActivity) mContext).getWebView(), jsErrorCallback + "()");
                } else {

                    Log.i("QuaberelMO", "********** Setting static content in " + Uri.fromFile(moPath));
                    // A full package replaces the folder: deleteQuietly removes it with everything
                    // inside and ignores failures.
                    if (!diffsOnly && moPath.exists()) {
                        Log.e("MO", "moPath.delete()");
                        FileUtils.deleteQuietly(moPath);
                    }

                    // Recreates a folder that was just deleted or never existed. A failed mkdirs
                    // is logged only when the path still is not a directory afterwards.
                    if (!moPath.exists() || !moPath.isDirectory()) {
                        if (moPath.mkdirs()) {
                            Log.i("QuaberelMO", "Created folder");
                        } else if (!moPath.isDirectory()) {
                            Log.e("QuaberelMO", "Folder not created! Folder init error!");
                        }
                    }

                    // Set before unzipping, so getLocalBaseUri already points at the folder while
                    // files are being written.
                    localBaseUri = Uri.fromFile(moPath).toString();

                    UnZipper unZipper = new UnZipper(file.getAbsolutePath(), moPath.getAbsolutePath(), false);

                    unZipper.addObserver(new Observer() {
                        @Override
                        public void update(Observable observable, Object msg) {
                            // UnZipper reports through its observer with the strings error or
                            // done; other messages are ignored.
                            if (((String) msg).equals("error")) {
                                Log.e("QuaberelMO", "Error in unzipping content.");
                                Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsErrorCallback+"()");
                            } else if (((String) msg).equals("done")) {
                                Log.i("QuaberelMO", "Static content unzip.");
                                // Both the web view cache and the appcache folder are cleared so
                                // the page loads the newly unpacked files.
                                clearCache();
                                clearWebCache();
                                Utils.executeJavascript((BaseWebViewActivity) mContext, ((BaseWebViewActivity) mContext).getWebView(), jsFinishCallback + "()");
                            }
                        }
                    });

                    // unzip is called only after the observer is attached, so messages sent during
                    // unzipping reach it.
                    unZipper.unzip();
                }

            }
        });
    }

    /**
     * Looks for an entry named exactly only.diff, so only a marker at the archive root counts and
     * sub/only.diff does not. A null file, an unreadable archive or any IOException gives false,
     * and the zip is closed in finally.
     */
    @JavascriptInterface
    public static boolean onlyDiffs(File file) {
        boolean onlyDiffs = false;

        if (file == null) {
            return false;
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            // The loop condition ends the scan as soon as the marker is found, so the rest of a
            // large archive is not walked.
            for(final Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements() && !onlyDiffs;){
                final ZipEntry entry = entries.nextElement();
                final String entryName = entry.getName();
                if (entryName.equals("only.diff")) {
                    onlyDiffs = true;
                }
            }
        }
        catch (IOException err) {
            Log.e("MO", "Error opening zip file" + err);
        }
        finally {
            try {
                if (zipFile!=null) {
                    zipFile.close();
                    zipFile = null;
                }
            }
            catch (IOException err) {
                Log.e("MO", "Error while closing zip file" + err);
            }
        }
        return onlyDiffs;
    }

    /**
     * Rewrites the #version line of main.manifest and then, if gitVersion is not empty, replaces
     * the content of git.version. Returns false on an empty version, an unreadable manifest, no
     * matching line or a failed write.
     */
    @JavascriptInterface
    public boolean updateClientVersion(String version, String gitVersion) {
        if (version == null || version.length() == 0) {
            return false;
        }

        File new_root = getMoPath();

        String manifestFile = new_root.getAbsolutePath() + "/main.manifest";
        String manifestFileContent = readFile(manifestFile);

        // readFile returns an ERROR-prefixed message instead of throwing, so a missing manifest
        // shows up here as text starting with ERROR.
        if (manifestFileContent == null || manifestFileContent.length() == 0 || manifestFileContent.indexOf("ERROR") == 0) {
            return false;
        }

        // The line must be enclosed in newlines and hold only digits and dots. For version 1.4,
        // '\n#version 1.2.3\n' becomes '\n#version 1.4\n'. A version on the very first line, or
        // one such as 1.2-beta, does not match.
        Pattern pattern = Pattern.compile("\\n\\#version[\\s]+[\\d\\.]+[\\s]*\\n");
        Matcher matcher = pattern.matcher(manifestFileContent);
        String foundSearchString = null;
        if (matcher.find()){
            foundSearchString = matcher.group();
        }

        if (foundSearchString == null || foundSearchString.length() == 0) {
            return false;
        }

        String newVersionString = "\n#version " + version + "\n";
        // String.replace changes every occurrence of the matched text, not only the first.
        String modifiedManifestFileContent = manifestFileContent.replace(foundSearchString, newVersionString);

        Boolean success = writeFile(manifestFile, modifiedManifestFileContent);

        if (!success) {
            return false;
        }

        final String gitVersionFile = new_root.getAbsolutePath() + "/git.version";
        // A null or empty gitVersion counts as success and leaves git.version untouched.
        return  gitVersion == null || gitVersion.length() <= 0 || writeFile(gitVersionFile, gitVersion);
    }

    @JavascriptInterface
    public void downloadModelFile(String _base, final String token, final String jsProgressCallback, final String jsFinishCallback, final String jsErrorCallback) {
        final File moPath = this.getMoPath();

        if (moPath == null) {
            Utils.executeJavascript((BaseWebViewActivity) mContext, ((BaseWebViewActivity) mContext).getWebView(), jsErrorCallback + "()");
            Log.e("MO", "SD card removed?");
            return;
        }

        G2DownloadService downloadService = new G2DownloadService(_base, mContext, "model.g2",  token, jsProgressCallback,  15);

        downloadService.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                final File file = (File) data;
                if (file == null) {
                    Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsErrorCallback+"()");
                } else {
                    Log.i("QuaberelMO", "********** Setting model content in " + Uri.fromFile(moPath));
                    String modelFile = moPath.getAbsolutePath() + "/model.g2";
                    File model_g2 = new File (modelFile);
                    // The old model is removed before copying. A FileNotFoundException while
                    // opening either stream deletes the target again.
                    model_g2.delete();
                    try {

                        FileInputStream in = new FileInputStream(file);
                        FileOutputStream out = new FileOutputStream(model_g2);
                        try {
                            IOUtils.copy(in, out);
                        } catch (IOException e) {
                            Log.e("MO", "Greška u kopiranju modela", e);
                        } finally {
                            IOUtils.closeQuietly(in);
                            IOUtils.closeQuietly(out);
                        }

                    } catch (FileNotFoundException e) {
                        Log.e("MO", "Greška u kopiranju modela", e);
                        model_g2.delete();
                    }

                    Uri newUri = Uri.fromFile(model_g2);

                    Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsFinishCallback+"('"+newUri.toString()+"')");
                }
            }
        });
    }

    /**
     * Returns the URI stored by applicationFilesAvailable or downloadApplicationFiles, or null
     * when neither has run yet.
     */
    @JavascriptInterface
    public String getLocalBaseUri() {
        Log.d("MO", "Requesting local base URI = " + this.localBaseUri);
        return this.localBaseUri;
    }

    @JavascriptInterface
    public String getServerUrl() {
        return ((BaseWebViewActivity)mContext).getServerUrl();
    }

    @JavascriptInterface
    public String getApplication() {
        return ((BaseWebViewActivity)mContext).getApplicationName();
    }

    /**
     * Same as the full form, with no callbacks.
     */
    @JavascriptInterface
    public String applyUpdate(final String _base, final String infoText) {
        return applyUpdate(_base, infoText, null, null, null);
    }
    /**
     * Downloads a package from _base with no file name or token. On success it removes
     * appRunBefore from the activity's preferences, calls installPack with the file and runs
     * jsCallback(). When infoText is given, a non-cancelable dialog shows it first and the
     * download starts only once the dialog is dismissed; otherwise it starts at once. A failed
     * download runs jsErrorCallback() when one is given, and the method always returns null.
     */
    @JavascriptInterface
    public String applyUpdate(final String _base, final String infoText, final String jsCallback, final String jsErrorCallback, final String progressCallback) {
        // A removed external card is only logged; the download goes ahead either way.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            Log.d("MO", "Nema SD kartice, skidam na memoriju uređaja");
        }

        Runnable launchDownload = new Runnable() {
            public void run() {
                G2DownloadService downloadService = new G2DownloadService(_base, mContext, null, null, progressCallback);

                downloadService.addObserver(new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        if (data == null) {
                            if (jsErrorCallback != null) {
                                Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsErrorCallback+"()");
                            }
                        } else {
                            Activity activity = ((Activity) mContext);

                            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = preferences.edit();
                            // commit writes synchronously, so the key is already gone when
                            // installPack runs.
                            edit.remove("appRunBefore");
                            edit.commit();

                            downloadService.installPack((File)data);

                            if (jsCallback != null) {
                                Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), jsCallback+"()");
                            }
                        }
                    }
                });
            }
        };

        if (infoText != null) {
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle("")
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .create();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    launchDownload.run();
                }
            });
            dialog.show();
        } else {
            launchDownload.run();

        }
        return null;
    }

    /**
     * Calls destroy(false) on the activity, while the overload below and restartPhoneGap call
     * destroy(true).
     */
    @JavascriptInterface
    public void killApp() {
        Log.i("QuaberelMO", "Forcing kill on Mobile Office");
        ((BaseWebViewActivity)mContext).destroy(false);
    }

    @JavascriptInterface
    public void killApp(boolean force) {
        ((BaseWebViewActivity)mContext).destroy(true);
    }

    /**
     * Stores the user name under the key loginusername through writeDataForErrors.
     */
    @JavascriptInterface
    public void writeUsernameForErrors(String username) {
        writeDataForErrors("loginusername", username);
    }

    @JavascriptInterface
    public void writeDataForErrors(String key, String data) {
    }
    @JavascriptInterface
    public void removeDataForErrors(String key) {
    }

    @JavascriptInterface
    public void repairAjax() {
    }

    /**
     * The division by zero throws ArithmeticException. It is caught and passed to
     * writeDataForErrors under SILENT_ERROR, so the app keeps running.
     */
    @JavascriptInterface
    public void sendAcraTest() {
        try {
            int x = 1/0;
        } catch (Exception e) {
            writeDataForErrors("SILENT_ERROR", "Ovo je exception");
        }
    }

    @JavascriptInterface
    public void resetInternetAdvanced() {
    }

    /**
     * Flips the airplane-mode setting to drop and restore the radios. If it is on, it is switched
     * off; if it is off, it is switched on, a change broadcast with state true is sent and it is
     * switched off again. In both cases a final broadcast with state false follows. Any exception
     * is logged with its message and swallowed, so script gets no result.
     */
    @JavascriptInterface
    public void resetInternet() {
        try {
            Log.i("QuaberelMO", "checking if airplane mode is on");

            if (Settings.System.getInt(mContext.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
                Log.i("QuaberelMO", "Airplane mode is on");
                Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

            } else {
                Log.i("QuaberelMO", "Airplane mode is off");
                Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);

                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", true);
                mContext.sendBroadcast(intent);

                Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
            }

            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", false);
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            Log.i("QuaberelMO", "message: " + e.getMessage());
        }
    }

    /**
     * Reloads the current page on the UI thread.
     */
    @JavascriptInterface
    public void reload() {
        final BaseWebViewActivity t = (BaseWebViewActivity)mContext;
        t.runOnUiThread(new Runnable() {
            public void run() {
                t.getWebView().reload();
            }
        });
    }

    /**
     * Closes the activity with destroy(true) through killApp(true).
     */
    @JavascriptInterface
    public void restartPhoneGap() {
        killApp(true);
    }

    /**
     * getDir returns, creating it if needed, the app's private appcache directory, and deleteDir
     * then removes it with its contents. Returns false if any file or the directory itself cannot
     * be deleted.
     */
    @JavascriptInterface
    public boolean clearWebCache() {
        File appCache = new File(mContext.getDir("appcache",Context.MODE_PRIVATE).getAbsolutePath());
        return deleteDir(appCache);
    }


    /**
     * Deletes every entry in the app's data directory, found as the parent of the cache directory,
     * except lib. Failures inside deleteDir are not reported back.
     */
    @JavascriptInterface
    public void clearData() {
        File parentDir = mContext.getCacheDir();
        File appDir = new File(parentDir.getParent());

        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("QuaberelMO", "Deleting: " + s);
                }
            }
        }
    }

    /**
     * Lists regular files under myDir recursively, one absolute path per line ending in CRLF; null
     * means the app data directory. For a plain file, only its own path is returned. Directories
     * are not listed themselves, only the files below them.
     */
    @JavascriptInterface
    public String listFiles(File myDir) {
        String fileList = "";

        if (myDir == null) {
            File parentDir = mContext.getCacheDir();
            myDir = new File(parentDir.getParent());
        }

        if (myDir != null && myDir.isDirectory()) {
            String[] fileArray = myDir.list();

            for (int i=0; i< fileArray.length; i++) {
                File child = new File(myDir, fileArray[i]);
                if (child.isDirectory()) {
                    fileList += listFiles(child);
                } else {
                    Log.i("QuaberelMO", child.getAbsolutePath() + ": " + myDir.length());
                    fileList += (child.getAbsolutePath() + "\r\n");
                }
            }
        } else {
            Log.i("QuaberelMO", myDir.getAbsolutePath() + ": " + myDir.length());
            fileList += (myDir.getAbsolutePath() + "\r\n");
            return fileList;
        }

        return fileList;
    }

    /**
     * Posted to the UI thread; the true argument also covers disk-cached files.
     */
    @JavascriptInterface
    public void clearCache() {
        final BaseWebViewActivity t = (BaseWebViewActivity)mContext;
        t.runOnUiThread(new Runnable() {
            public void run() {
                t.getWebView().clearCache(true);
            }
        });
    }

    /**
     * Removes a directory tree depth first and stops at the first child that cannot be deleted,
     * returning false and leaving the rest in place. For a plain file it simply returns the result
     * of delete().
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
                Log.i("QuaberelMO", "Dir successfully deleted: " + children[i]);
            }
        }
        return dir.delete();
    }
    /**
     * Expects JSON with to and body and sends one text message. The pending intents broadcast
     * SMS_SENT and SMS_DELIVERED, but this method registers no receiver for them, so script gets
     * no delivery result.
     */
    @JavascriptInterface
    public void sendSMS(String json) {
        final String SENT = "SMS_SENT";
        final String DELIVERED = "SMS_DELIVERED";

        Map smsData = parseJSON(json);
        final String telephoneNum = smsData.get("to").toString();
        final String message = smsData.get("body").toString();

        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0,
                new Intent(SENT), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0,
                new Intent(DELIVERED), 0);

        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(telephoneNum, null, message, sentPI, deliveredPI);
    }

    /**
     * Expects JSON with attachmentName, attachmentBody, type, to, subject and body. The attachment
     * body is written to a .txt file in the QuaberelMO folder of external storage and attached as
     * EXTRA_STREAM, and the other fields fill the send intent. If writing fails, the error is only
     * printed and the chooser still opens with the file URI. FileWriter does not create parent
     * folders, so that folder must already exist.
     */
    @JavascriptInterface
    public void sendEmail(String json) {
        Map emailData = parseJSON(json);
        final String mediaDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/QuaberelMO/";

        String filename = emailData.get("attachmentName").toString() + ".txt";

        File file = null;
        try {
            file = new File(mediaDir + filename);
            FileWriter fw = new FileWriter(mediaDir + filename);
            PrintWriter pw = new PrintWriter(fw);

            String str = emailData.get("attachmentBody").toString();

            pw.print(str);
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri path = Uri.fromFile(new File(mediaDir, filename));

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(emailData.get("type").toString());
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailData.get("to").toString()});
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, emailData.get("subject").toString());
        i.putExtra(android.content.Intent.EXTRA_TEXT, emailData.get("body").toString());
        i.putExtra(Intent.EXTRA_STREAM, path);

        mContext.startActivity(Intent.createChooser(i, "Send email"));
    }

    /**
     * Parses with json-simple, using LinkedHashMap for objects and LinkedList for arrays, so keys
     * keep their order from the text. creatArrayContainer is spelled the way the library's
     * interface declares it. Invalid JSON prints the stack trace and returns null.
     */
    private Map parseJSON(String json) {
        JSONParser parser=new JSONParser();
        ContainerFactory containerFactory = new ContainerFactory(){
            public List creatArrayContainer() {
                return new LinkedList();
            }

            public Map createObjectContainer() {
                return new LinkedHashMap();
            }

        };

        Map map = null;

        try{
            map = (Map) parser.parse(json, containerFactory);
        } catch(ParseException pe) {
            pe.printStackTrace();
        }

        return map;
    }

    /**
     * Returns the active network's subtype name, or NOT_CONNECTED when there is no active network.
     */
    @JavascriptInterface
    public String getConnectionType() {
        ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return "NOT_CONNECTED";
        }

        return activeNetwork.getSubtypeName();
    }

    /**
     * Writes the current epoch milliseconds into _start.info in the content folder only when the
     * file is missing, so the first value is kept across calls.
     */
    @JavascriptInterface
    public void markAppInitTime() {
        File info = new File(getMoPath() + "/_start.info");
        if (!info.exists()) {
            String currentTimeInMilliseconds = String.valueOf(System.currentTimeMillis());
            writeFile(info, currentTimeInMilliseconds);
        }
    }

    /**
     * Makes sure _start.info exists, then formats its last-modified time rather than its content.
     * If the file could not be written, lastModified is 0 and the result is the epoch in local
     * time.
     */
    @JavascriptInterface
    public String getAppInitTime(){
        markAppInitTime();
        File moFile = new File(getMoPath() + "/_start.info");
        return ts2date(moFile.lastModified());
    }

    /**
     * Does the same for the safe folder through safeStorageSave with numOfSaves 0. That value
     * makes the safeStorageList call inside the save return a listing without deleting any file.
     */
    @JavascriptInterface
    public void markSafeStorageInitTime() {
        String safePath = safeStorageGetPath();
        File info = new File(safePath + "/_start.info");
        if (!info.exists()) {
            String currentTimeInMilliseconds = String.valueOf(System.currentTimeMillis());
            safeStorageSave("_start.info", currentTimeInMilliseconds, "0");
        }
    }

    @JavascriptInterface
    public String getSafeStorageInitTime(){
        markSafeStorageInitTime();
        String safePath = safeStorageGetPath();
        File moFile = new File(safePath + "/_start.info");
        return ts2date(moFile.lastModified());
    }

    /**
     * Marks both start times; each file is written only the first time.
     */
    @JavascriptInterface
    public void markStartTime() {
        markAppInitTime();
        markSafeStorageInitTime();
    }

    /**
     * Returns the absolute path of the external directory named safe from AppFolder, creating it
     * when missing, or an error text starting with 'ERROR: '. Callers tell the two apart by
     * checking whether the first five characters equal ERROR, ignoring case.
     */
    @JavascriptInterface
    public String safeStorageGetPath() {
        AppFolder appFolder = new AppFolder(mContext);
        File mSafePath = appFolder.obtainExternDirectory("safe");

        if (!mSafePath.exists()) {
            if (!mSafePath.mkdir()) {
                return "ERROR: "+mSafePath+" can not be created!";
            } else if (!mSafePath.canWrite()) {
                // setWritable(true, false) grants write permission to everyone, not only the
                // owner.
                if (!mSafePath.setWritable(true, false)) {
                    return "ERROR: "+mSafePath+" can not be set to writable!";
                }
            }
        } else  if (!mSafePath.isDirectory()) {
            return "ERROR: "+mSafePath+" exists but it is not directory!";
        }

        return mSafePath.getAbsolutePath();
    }

    /**
     * Writes content into filename inside the safe folder, replacing any earlier content, then
     * calls safeStorageList to prune old .log files. numOfSaves goes through Integer.parseInt, so
     * a non-numeric value throws NumberFormatException before anything is written. Returns saved
     * on success, or an ERROR text for empty arguments, a folder problem, a name that resolves
     * outside the folder, or a failed create or write.
     */
    @JavascriptInterface
    public String safeStorageSave(String filename, String content, String numOfSaves) {
        int _numOfSaves = Integer.parseInt(numOfSaves);

        if (!TextUtils.isEmpty(filename) && !TextUtils.isEmpty(content)) {
            String safeStoragePath = safeStorageGetPath();
            String errorText;
            if (safeStoragePath.substring(0, 5).equalsIgnoreCase("ERROR")) {
                errorText = safeStoragePath;
                Log.e("QuaberelMO", errorText);
                return errorText;
            } else {

                String pathToFile = safeStoragePath + "/" + filename;
                File safeFile = new File(pathToFile);

                // isInsideFolder compares canonical paths, so a name such as ../x that leaves the
                // folder is rejected.
                if (!isInsideFolder(new File(safeStoragePath), safeFile)) {
                    errorText = "ERROR: can not create file " + pathToFile + ".";
                    Log.e("QuaberelMO", errorText);
                    return errorText;
                }

                if (!safeFile.exists()) {
                    try {
                        safeFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorText = "ERROR: can not create file " + pathToFile + ". " + e.getMessage();
                        Log.e("QuaberelMO", errorText);
                        return errorText;
                    }
                }

                // getBytes uses the platform default charset.
                byte[] fileContent = content.getBytes();

                try {
                    FileOutputStream outputStream = new FileOutputStream(safeFile);
                    outputStream.write(fileContent);
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorText = "ERROR: can not write to file " + pathToFile + ". " + e.getMessage();
                    Log.e("QuaberelMO", errorText);
                    return errorText;
                }

                // Pruning runs after every successful save with the caller's numOfSaves.
                safeStorageList(_numOfSaves);
                return "saved";
            }
        } else {
            String errorText = "ERROR: Empty arguments! filename: " + filename + ", content: " + content;
            Log.e("QuaberelMO", errorText);
            return errorText;
        }
    }

    /**
     * Works only on .log files in the safe folder. With numOfSaves 0 it returns a JSON array whose
     * first element is an empty string, followed by entries such as 'yyyy-MM-dd HH:mm:ss
     * name.log'. With a positive numOfSaves it deletes nothing until there are more than
     * numOfSaves plus 10 files, then deletes the oldest so numOfSaves remain. For example, with 5
     * saves and 16 files it deletes 11, and with 15 files it deletes none. In all other cases it
     * returns [].
     */
    @JavascriptInterface
    public String safeStorageList(int numOfSaves) {
        String errorText;

        String safeStoragePath = safeStorageGetPath();
        if (safeStoragePath.substring(0, 5).equalsIgnoreCase("ERROR")) {
            errorText = safeStoragePath;
            Log.e("QuaberelMO", errorText);
            return errorText;
        }

        File fileSafeStoragePath = new File(safeStoragePath);

        File[] indexFiles = fileSafeStoragePath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".log");
            }
        });

        if (indexFiles != null &&
                (indexFiles.length <= 0 || numOfSaves <= 0 || indexFiles.length > numOfSaves)
                ) {

            // Sorted oldest first by lastModified, so the oldest files are both listed first and
            // deleted first.
            Arrays.sort(indexFiles, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });

            if (numOfSaves == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String safeIndex = "[\"\"";
                for (File file : indexFiles) {
                    safeIndex += ",\"" + sdf.format(new Date(file.lastModified())) + " " + file.getName() + "\"";
                }
                safeIndex += "]";
                return safeIndex;
            } else if (indexFiles.length > (numOfSaves + 10)) {
                // diff is the number of oldest files to delete; the index counter decides which
                // files fall inside that count.
                int diff = indexFiles.length - numOfSaves;
                int i=0;
                for (File file : indexFiles) {
                    if (i < diff) {
                        file.delete();
                    }
                    i++;
                }
            }
        }
        return "[]";
    }
    /**
     * Reads a file from the safe folder and returns its lines joined with no separator, so line
     * breaks are dropped. Errors come back as text starting with ERROR, and names that resolve
     * outside the folder are reported as not existing.
     */
    @JavascriptInterface
    public String safeStorageOpen(String filename) {
        String errorText;

        if (TextUtils.isEmpty(filename)) {
            errorText = "ERROR: Empty arguments! filename: " + filename;
            Log.e("QuaberelMO", errorText);

            return errorText;
        }

        String safeStoragePath = safeStorageGetPath();
        if (safeStoragePath.substring(0, 5).equalsIgnoreCase("ERROR")) {
            errorText = safeStoragePath;
            Log.e("QuaberelMO", errorText);

            return errorText;
        }

        String pathToFile = safeStoragePath + "/" + filename;
        if (!isInsideFolder(new File(safeStoragePath), new File(pathToFile))) {
            errorText = "ERROR: " + pathToFile+" does not exists";
            Log.e("QuaberelMO", errorText);
            return errorText;
        }

        InputStream file;
        try {
            file  = new FileInputStream(pathToFile);
        } catch (FileNotFoundException e) {
            errorText = "ERROR: " + pathToFile+" does not exists";
            Log.e("QuaberelMO", errorText);
            e.printStackTrace();
            return errorText;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(file));
        StringBuilder sb = new StringBuilder();
        String line;
        boolean eof = false;
        while (!eof) {
            try {
                line = reader.readLine();
                eof = (line == null);
            } catch (IOException e) {
                errorText = "ERROR: reading file: " + pathToFile;
                Log.e("QuaberelMO", errorText);
                e.printStackTrace();
                return errorText;
            }
            if (line != null) {
                sb.append(line);
            }
        }
        try {
            reader.close();
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @JavascriptInterface
    public String getLocalFile(String file) {
        String errorText;

        String appPath = Uri.fromFile(getMoPath()).toString();
        Log.d("MO", appPath);
        appPath=appPath.replace("file:///", "");
        Log.d("MO", appPath);

        if (TextUtils.isEmpty(file)) {
            errorText = "{\"_status\":\"fail\",\"_error\":\"Empty filename\",\"_code\":\"NO_FILENAME\"}";
            Log.e("QuaberelMO", errorText);

            return errorText;
        }

        if (file.indexOf("file:///") == -1) {
            file = appPath+"/"+file;
        }

        file = file.replace("file:///", "");

        if (!isInsideFolder(new File(appPath), new File(file))) {
            errorText = "{\"_status\":\"fail\",\"_error\":\"" + file + " does not exists\",\"_code\":\"NOT_FOUND\"}";
            Log.e("QuaberelMO", errorText);
            return errorText;
        }

        InputStream stream;
        try {
            stream  = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            errorText = "{\"_status\":\"fail\",\"_error\":\"" + file + " does not exists\",\"_code\":\"NOT_FOUND\"}";
            Log.e("QuaberelMO", errorText);
            e.printStackTrace();
            return errorText;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        boolean eof = false;
        while (!eof) {
            try {
                line = reader.readLine();
                eof = (line == null);
            } catch (IOException e) {
                errorText = "{\"_status\":\"fail\",\"_error\":\"can not read file: " + file + "\",\"_code\":\"READING_ERROR\"}";
                Log.e("QuaberelMO", errorText);
                e.printStackTrace();
                return errorText;
            }
            if (line != null) {
                sb.append(line);
            }
        }
        try {
            reader.close();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * True when the file's canonical path equals the base's or lies below it. A separator is added
     * before the prefix test so a sibling with the same prefix does not count: with base /a/safe,
     * /a/safe/x passes while /a/safe2/x and /a/safe/../x, canonically /a/x, fail. Any IOException
     * while resolving counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean isLoginAppDifferent(){
        return ((BaseWebViewActivity)mContext).isLoginAppDifferent();
    }

    @JavascriptInterface
    public String getLoginUrl(){
        return ((BaseWebViewActivity)mContext).getLoginUrl();
    }

    /**
     * Null or empty URLs are ignored, so the current server URL stays in place.
     */
    @JavascriptInterface
    public void setServerUrl(String url) {
        if (url != null && !url.equals("")) {
            ((BaseWebViewActivity)mContext).setServerUrl(url);
        }

    }

    @JavascriptInterface
    public String getOriginalServerUrl() {
        return ((BaseWebViewActivity)mContext).getOriginalServerUrl();
    }

    @JavascriptInterface
    public String getServerDefaultUrl(){
        return ((BaseWebViewActivity)mContext).getServerDefaultUrl();
    }

    @JavascriptInterface
    public void setServerDefaultUrl(String url){
        ((BaseWebViewActivity)mContext).setServerDefaultUrl(url);
    }

    @JavascriptInterface
    public String storageGet(String _key){
        return ((BaseWebViewActivity)mContext).storageGet(_key);
    }

    @JavascriptInterface
    public void storageSet(String _key, String data){
        ((BaseWebViewActivity)mContext).storageSet(_key, data);
    }

    /**
     * Looks in this order: the cached static value, then the id in the own-id file written by
     * generateOwnDeviceId, and finally the MD5 hex of ANDROID_ID followed by HARDWARE, PRODUCT and
     * CPU_ABI. The computed hash is cached, so an id file written later is only seen after
     * generateOwnDeviceId resets the cache. All inputs and the result are logged on every call.
     */
    @JavascriptInterface
    public String getDeviceId() throws IOException {
        if (deviceId == null) {
            deviceId = getOwnDeviceId();
        }

        if (deviceId == null) {
            String _id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            _id += Build.HARDWARE;
            _id += Build.PRODUCT;
            _id += Build.CPU_ABI;

            deviceId = toMD5(_id);

            writeDataForErrors("deviceid", deviceId);

        }

        Log.d("MO", "DeviceId 1: " + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        Log.d("MO", "DeviceId 2: " + Build.HARDWARE);
        Log.d("MO", "DeviceId 3: " + Build.PRODUCT);
        Log.d("MO", "DeviceId 4: " + Build.CPU_ABI);
        Log.d("MO", "DeviceId: " + deviceId);

        return  deviceId;
    }

    /**
     * Path of the own-id file, a fixed file name in AppFolder's top external directory.
     */
    public String myOwnGeneratedDeviceIdFilePath() {
        AppFolder appFolder = new AppFolder(mContext);

        return appFolder.obtainTopExternDirectory().getAbsolutePath()+"/neosalon_system";
    }

    /**
     * Writes a random UUID whose first four characters are replaced by a fixed four-character
     * prefix. The 36-character layout is kept, so the value passes isValidUUID. Clearing the
     * cached id makes the next getDeviceId read the new file.
     */
    @JavascriptInterface
    public void generateOwnDeviceId() {
        String genId = "5e1f" + UUID.randomUUID().toString().substring(4);
        File file = new File(myOwnGeneratedDeviceIdFilePath());
        writeFile(file, genId);

        deviceId = null;

    }

    /**
     * Reads the own-id file through readFile2, which maps a missing or unreadable file to null,
     * and trims the line separator readFile appends. Returns null unless the text passes
     * isValidUUID.
     */
    @JavascriptInterface
    public String getOwnDeviceId() {
        String ownDeviceId = readFile2(myOwnGeneratedDeviceIdFilePath());

        if (ownDeviceId != null) {
            ownDeviceId = ownDeviceId.trim();
        }

        if (!isValidUUID(ownDeviceId)) {
            ownDeviceId = null;
        }
        return ownDeviceId;
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or null for null input. Each byte is
     * masked with 0xff to get its unsigned value and padded to two digits, so byte 0x0A gives 'a',
     * which becomes '0a'. A missing MD5 algorithm is rethrown as RuntimeException.
     */
    @JavascriptInterface
    public String toMD5(String text) {
        String digested = null;
        if (text != null) {

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(text.getBytes(), 0, text.length());
                byte[] hash = md.digest();

                //converting byte array to Hexadecimal String
                StringBuilder sb = new StringBuilder();
                for (byte aHash : hash) {
                    String hex = Integer.toHexString(0xff & aHash);
                    if (hex.length() == 1) {
                        sb.append('0');
                    }
                    sb.append(hex);
                }

                digested = sb.toString();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return digested;
    }

    /**
     * Builds one JSON object by string concatenation from OS and build data, ANDROID_ID, phone
     * number, operator, network type, device id, display size, version data and init times. Every
     * value is written as a quoted string except initTime, which is the nested object text from
     * getInitTimes. A phone number that cannot be read appears as the text null inside quotes. The
     * call has side effects: getDeviceId may compute and cache the id, and getInitTimes creates
     * missing _start.info files.
     */
    @JavascriptInterface
    public String getDeviceInfo() throws IOException {
        Log.e("MO", "Getting extended device info...");

        Map myPhoneInfo = getMyPhoneInfo();
        Map displayInfo = getDisplaySize();

        String out = "{";
        out += "\"OS Version\":\"" + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")\",";
        out += "\"OS Release\":\"" + android.os.Build.VERSION.RELEASE + "\",";
        out += "\"Device\":\"" + Build.DEVICE + "\",";
        out += "\"DISPLAY\":\"" + Build.DISPLAY + "\",";
        out += "\"HARDWARE\":\"" + Build.HARDWARE + "\",";
        out += "\"ID\":\"" + Build.ID + "\",";
        out += "\"SERIAL\":\"" + Build.SERIAL + "\",";
        out += "\"MODEL\":\"" + Build.MODEL + "\",";
        out += "\"PRODUCT\":\"" + Build.PRODUCT + "\",";
        out += "\"CPU_ABI\":\"" + android.os.Build.CPU_ABI + "\",";
        out += "\"ANDROID_ID\":\"" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID) + "\",";
        out += "\"PHONE_NUMBER\":\"" + myPhoneInfo.get("phoneNumber") + "\",";
        out += "\"NETWORK_OPERATOR\":\"" + myPhoneInfo.get("networkOperatorName") + "\",";
        out += "\"NETWORK_TYPE\":\"" + myPhoneInfo.get("networkType") + "\",";
        out += "\"DEVICE_ID\":\"" + getDeviceId() + "\",";
        out += "\"displayInfo\":{";
        out += "\"width\":\"" + displayInfo.get("width") + "\",";
        out += "\"height\":\"" + displayInfo.get("height") + "\",";
        out += "\"dpi\":\"" + displayInfo.get("dpi") + "\"";
        out += "},";
        out += "\"version\":{";
        out += "\"fromPlayStore\":\"" + isFromPlayStore() + "\",";
        out += "\"appVersion\":\"" + getVersion() + "\",";
        out += "\"appVersionCode\":\"" + getVersionCode() + "\",";
        out += "\"oldVersion\":\"" + BuildConfig.oldVersion + "\"";
        out += "},";
        out += "\"initTime\":" + getInitTimes();
        out += "}";

        Log.d("QuaberelMO", out);
        return out;
    }

    /**
     * Returns four formatted times: when the safe folder's _start.info and the content folder's
     * _start.info were written, when main.manifest last changed, and the APK file's modification
     * time. The first and third entries create their _start.info files when missing. A missing
     * manifest has lastModified 0 and so shows the epoch in local time.
     */
    @JavascriptInterface
    public String getInitTimes() {
        String out = "{";
        out += "\"SafeStoreInitTime\":\"" + getSafeStorageInitTime() + "\",";
        out += "\"ManifestUpdateTime\":\"" + getManifestUpdateTime() + "\",";
        out += "\"AppFilesInitTime\":\"" + getAppInitTime() + "\",";
        out += "\"ApkInstallTime\":\"" + getAppInstalledTime() + "\"";
        out += "}";

        return out;
    }


    /**
     * Reads the default display metrics of the hosting activity as pixels plus densityDpi; the
     * values stay integers in the map.
     */
    private Map<String, Object> getDisplaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((BaseWebViewActivity)mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int dpi = metrics.densityDpi;
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("width", width);
        map.put("height", height);
        map.put("dpi", dpi);
        return map;
    }

    /**
     * Takes the last-modified time of the APK at sourceDir as the install time. Returns null when
     * the package lookup fails.
     */
    @JavascriptInterface
    public String getAppInstalledTime() {
        PackageManager pm = mContext.getPackageManager();
        ApplicationInfo ai;

        String installDate = null;
        try {
            ai = pm.getApplicationInfo(  mContext.getPackageName(), 0);
            String appFile = ai.sourceDir;
            File moFile = new File(appFile);
            installDate = ts2date(moFile.lastModified());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("QuaberelMO", "installDate: " + installDate);

        return installDate;
    }

    /**
     * Returns the last-modified time of main.manifest. A missing file has lastModified 0, which
     * formats as the epoch in local time rather than null.
     */
    @JavascriptInterface
    public String getManifestUpdateTime(){
        String date = null;
        try {
            File mo_root = getMoPath();
            File moFile = new File(mo_root.getAbsolutePath()+ "/main.manifest" );
            long lastModified = moFile.lastModified();

            date = ts2date(lastModified);
        } catch (Exception e) {
           e.printStackTrace();
        }

        return date;
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in the device's default time zone. A null
     * argument throws NullPointerException when it is unboxed.
     */
    @JavascriptInterface
    public String ts2date(Long ts) {
        long timestamp = ts;
        Date date = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Returns null unless at least one of READ_SMS, READ_PHONE_NUMBERS or READ_PHONE_STATE is
     * granted. Exceptions from the telephony service are logged and also give null.
     */
    private String getMyPhoneNumber() {
        String mPhoneNumber = null;
        try {
            TelephonyManager tMgr =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The early return needs all three permissions to be denied; any single grant is
            // enough to read the number.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return mPhoneNumber;
            }
            mPhoneNumber = tMgr.getLine1Number();
        } catch (Exception error) {
            Log.e("MO", "Error while getting phone number info", error);
        }
        return mPhoneNumber;
    }

    /**
     * Collects the operator name, a readable network type and, when one of the three phone
     * permissions is granted, the line number. Without a permission the phoneNumber key is absent,
     * so map lookups for it return null.
     */
    private Map<String, Object> getMyPhoneInfo() {
        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        String NETWORK_TYPE_LIST[] = {"Unknown", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO rev. 0", "EVDO rev. A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "iDen", "EVDO rev. B", "LTE", "eHRPD", "HSPA+"};
        List<String> networkTypeList = Arrays.asList(NETWORK_TYPE_LIST);
        String networkType = "Unknown";

        int typeInt = telephonyManager.getNetworkType();

        // The type is an index into the local table, e.g. 13 gives LTE. Unknown and any value at
        // or past the table's 16 entries stay Unknown.
        if (typeInt != TelephonyManager.NETWORK_TYPE_UNKNOWN && typeInt < networkTypeList.size()) {
            networkType = networkTypeList.get(typeInt);
        }

        Map<String, Object> map = new HashMap<String, Object>();

        // The phone number is only readable with one of these permissions
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            map.put("phoneNumber", telephonyManager.getLine1Number());
        }

        map.put("networkOperatorName", telephonyManager.getNetworkOperatorName());
        map.put("networkType", networkType);

        return map;
    }

    @JavascriptInterface
    public boolean isFromPlayStore() {
        return true;
    }

    /**
     * Expects JSON with callback and optional y, m and d; missing parts come from the current
     * date. m is zero-based as in Calendar and DatePickerDialog, so 0 opens January, and the
     * callback receives the same zero-based month, like cb({"y":...,"m":0,"d":15}). Without a
     * callback, or with JSON that does not parse, only an error is logged.
     */
    @JavascriptInterface
    public void datePicker(String json) {
        Map data = parseJSON(json);

        if (data != null && data.containsKey("callback")) {
            this.dateCallback = data.get("callback").toString();

            Log.d("MO", "Open date picker");

            Calendar c = Calendar.getInstance();

            Integer yy = null;
            Integer mm = null;
            Integer dd = null;

            if (data.get("y") != null) {
                // Values go through their text form, so JSON integers, which json-simple returns
                // as Long, and numeric strings both work; other text throws NumberFormatException.
                yy = Integer.valueOf(String.valueOf(data.get("y")));
            }
            if (data.get("m") != null) {
                mm = Integer.valueOf(String.valueOf(data.get("m")));
            }
            if (data.get("d") != null) {
                dd = Integer.valueOf(String.valueOf(data.get("d")));
            }

            if (yy == null) {
                yy = c.get(Calendar.YEAR);
            }
            if (mm == null) {
                mm = c.get(Calendar.MONTH);
            }
            if (dd == null) {
                dd = c.get(Calendar.DATE);
            }

            DatePickerDialog.OnDateSetListener dsl = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int y, int m, int  d) {
                    Log.d("MO", "Date picker returned:: y: " + y + ", m: " + m + ", d: " + d);
                    String data = "{\"y\":" + y + ",\"m\":" + m + ",\"d\":" + d + "}";
                    Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), dateCallback+"("+data+")");
                }
            };

            DatePickerDialog dialog = new DatePickerDialog(mContext, dsl, yy, mm, dd);
            dialog.show();

        } else {
            Log.e("MO", "Callback must be provided (in json: {callback:'functionName'})");

        }
    }

    /**
     * Same pattern with optional h and m, defaulting to the current time. The dialog runs in
     * 24-hour mode and answers cb({"h":h,"m":m}).
     */
    @JavascriptInterface
    public void timePicker(String json) {
        Map data = parseJSON(json);

        if (data != null && data.containsKey("callback")) {
            this.timeCallback = data.get("callback").toString();

            Log.d("MO", "Open time picker");

            Calendar c = Calendar.getInstance();

            Integer hh = null;
            Integer mm = null;

            if (data.get("h") != null) {
                hh = Integer.valueOf(String.valueOf(data.get("h")));
            }
            if (data.get("m") != null) {
                mm = Integer.valueOf(String.valueOf(data.get("m")));
            }

            if (hh == null) {
                hh = c.get(Calendar.HOUR_OF_DAY);
            }
            if (mm == null) {
                mm = c.get(Calendar.MINUTE);
            }

            TimePickerDialog.OnTimeSetListener tsl = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view,int h, int m) {
                    Log.d("MO", "Time picker returned:: h: " + h + ", m: " + m);
                    String data = "{\"h\":" + h + ",\"m\":" + m + "}";
                    Utils.executeJavascript((BaseWebViewActivity)mContext, ((BaseWebViewActivity)mContext).getWebView(), timeCallback+"("+data+")");
                }
            };

            TimePickerDialog dialog = new TimePickerDialog(mContext, tsl, hh, mm, true);
            dialog.show();

        } else {
            Log.e("MO", "Callback must be provided (in json: {callback:'functionName'})");

        }
    }

    /**
     * Returns the names from UsbPrintMod.fetchDeviceList as a JSON array in the Set's iteration
     * order.
     */
    @JavascriptInterface
    public String listUsbPrinters() {
        Log.d("MO", "---listUsbPrinters start---");

        UsbPrintMod m = new UsbPrintMod(this.mContext);
        Set<String> devices = m.fetchDeviceList();

        Log.d("MO", "---listUsbPrinters end---");
        return JSONValue.toJSONString(new ArrayList<String>(devices));
    }

    /**
     * Diagnostic that logs every attached USB device and treats one as a printer when its first
     * interface has the printer class and subclass 1. For each match it shows an alert and then
     * either prints the test page through sendData at once or, when permission is missing,
     * registers mUsbReceiver and asks the user, with printing continuing in the receiver. A second
     * alert reports when no printer was found.
     */
    @JavascriptInterface
    public void usbtest() {
        Log.d("MO", "---usbtest---");

        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        Log.d("MO", "manager: " + manager.getClass().getName());

        UsbAccessory[] accessoryList = manager.getAccessoryList();
        if (accessoryList == null) {
            Log.d("MO", "accessoryList: NULL");
        } else {
            Log.d("MO", "accessoryList: " + accessoryList.getClass().getName());
        }

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

        Log.d("MO", "deviceList size: " + deviceList.size());
        Log.d("MO", "deviceList: " + deviceList.getClass().getName());

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        Log.d("MO", "deviceIterator: " + deviceIterator.getClass().getName());

        boolean printerOk = false;
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            Log.d("MO", "---------");
            Log.d("MO", "ID: " + device.getDeviceId());
            Log.d("MO", "Name: " + device.getDeviceName());
            Log.d("MO", "Interface Count: " + device.getInterfaceCount());
            Log.d("MO", "Product Id: " + device.getProductId());
            Log.d("MO", "Vendor Id: " + device.getVendorId());
            Log.d("MO", "hashCode: " + device.hashCode());

            // Only interface 0 is examined, so a device that exposes the printer class on another
            // interface is not matched.
            UsbInterface intf = device.getInterface(0);
            int interfaceClass = intf.getInterfaceClass();
            int interfaceSubclass = intf.getInterfaceSubclass();
            if (interfaceClass == UsbConstants.USB_CLASS_PRINTER && interfaceSubclass == 1) {

                this.alert("Printer", "Printer found!");

                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

                if(!manager.hasPermission(device)) {
                    mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                    manager.requestPermission(device, mPermissionIntent);
                } else {
                    sendData(device, null);
                }
                printerOk = true;
            }

        }

        if (!printerOk) {
            this.alert("Printer", "Printer not found!");
        }
    }

    /**
     * Action string used both for the permission PendingIntent and for the receiver's filter; the
     * two must match for the answer to arrive.
     */
    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Handles the permission reply. On grant it prints the test page to the device taken from the
     * intent extra through _this.sendData; on denial it only logs.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MO", "Recieved INTENT action: " + action);

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    Log.d("MO", "Imam permisije za: " + device.getDeviceName());

                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
                        _this.sendData(device, null);
                    }
                    else {
                        Log.d("MO", "permission denied for device " + device);
                    }
                }
            }
        }
    };

    /**
     * Prints a fixed test line: GenericDriver formats it, printAll writes it encoded as
     * windows-1250, and CR LF is appended. The output endpoint is chosen from the first two
     * endpoints of interface 0 by the direction of endpoint 0. The interface is claimed with
     * force, the bytes go out in one bulkTransfer whose timeout 0 waits without limit, and then
     * the connection is closed.
     */
    private void sendData(UsbDevice printer, byte[] data_out) {
        GenericDriver driver = new GenericDriver();
        String out = driver.parse("Testiranje ispisa čćžšđ\f");

        byte[] bs     = null;

        // Write strings to bo
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try { driver.printAll(bo, out, "windows-1250"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
        bo.write(0x0D);
        bo.write(0x0A);
        bs=bo.toByteArray();

        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        Log.d("MO", printer.getDeviceName());

        if (printer != null) {

            this.alert("Printer", "Printer ready!");

            UsbInterface intf = printer.getInterface(0);
            UsbEndpoint endpoint0 = intf.getEndpoint(0);
            UsbEndpoint epOut = null;
            UsbEndpoint epIn = null;

            Log.d("MO", "Endpoit count: " + intf.getEndpointCount());

            // Requires interface 0 to have at least two endpoints, one for each direction.
            if (endpoint0.getDirection() == UsbConstants.USB_DIR_OUT) {
                epOut = endpoint0;
                epIn = intf.getEndpoint(1);
            } else {
                epIn = endpoint0;
                epOut = intf.getEndpoint(1);
            }

            UsbDeviceConnection connection = manager.openDevice(printer);

            connection.claimInterface(intf, true);

            connection.bulkTransfer(epOut, bs, bs.length, 0);

            connection.close();
            connection.releaseInterface(intf);
        }
    }

    /**
     * Returns the user-visible release string; getAndroidVersion below returns the numeric API
     * level.
     */
    @JavascriptInterface
    public String getAndroidMinorVersion() {
        return Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Takes a snapshot of File properties keyed by accessor name. If a canonical-path call throws,
     * the map keeps only what was added before it.
     */
    private Map<String, Object> getFileInfo(File dir) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map.put("getAbsoluteFile", dir.getAbsoluteFile());
            map.put("getAbsolutePath", dir.getAbsolutePath());
            map.put("canRead", dir.canRead());
            map.put("canWrite", dir.canWrite());
            map.put("exists", dir.exists());
            map.put("getCanonicalFile", dir.getCanonicalFile());
            map.put("getCanonicalPath", dir.getCanonicalPath());
            map.put("getFreeSpace", dir.getFreeSpace());
            map.put("getName", dir.getName());
            map.put("getPath", dir.getPath());
            map.put("getTotalSpace", dir.getTotalSpace());
            map.put("getUsableSpace", dir.getUsableSpace());
            map.put("isAbsolute", dir.isAbsolute());
            map.put("isDirectory", dir.isDirectory());
            map.put("isFile", dir.isFile());
            map.put("isHidden", dir.isHidden());
            map.put("lastModified", dir.lastModified());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Returns diagnostic JSON about storage locations: the data directory, external storage with
     * its state and flags, the public Downloads folder, the root directory, the app files
     * directory, mount points from getStorageDirectories and the secondaryLocations resource
     * array.
     */
    @JavascriptInterface
    public String externalStorageTest() {
        Map<String, Object> all = new HashMap<String, Object>();

        all.put("dataDirectory", getFileInfo(Environment.getDataDirectory()));
        all.put("downloadCacheDirectory", getFileInfo(Environment.getDownloadCacheDirectory()));

        Map<String, Object> ess_dir = getFileInfo(Environment.getExternalStorageDirectory());
        ess_dir.put("getExternalStorageState", Environment.getExternalStorageState());
        ess_dir.put("isExternalStorageRemovable", Environment.isExternalStorageRemovable());
        ess_dir.put("isExternalStorageEmulated", Environment.isExternalStorageEmulated());
        all.put("externalStorageDirectory", ess_dir);

        all.put("downloadCacheDirectory", getFileInfo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));

        all.put("rootDirectory", getFileInfo(Environment.getRootDirectory()));
        all.put("getFilesDir", getFileInfo(mContext.getFilesDir()));
        all.put("getStorageDirectories", getStorageDirectories());
        all.put("secondaryLocations", Arrays.asList(mContext.getResources().getStringArray(R.array.secondaryLocations)));

        return JSONValue.toJSONString(all);
    }

    /**
     * Overload that writes to the file's absolute path.
     */
    @JavascriptInterface
    public Boolean writeFile(final File file, String content) {
        return writeFile(file.getAbsolutePath(), content);
    }

    /**
     * Creates the file if needed and overwrites it with content in the platform default charset.
     * Returns false without touching the file when the path or content is empty, and false with a
     * log line when creating or writing fails; the parent folder must already exist.
     */
    @JavascriptInterface
    public Boolean writeFile(final String pathToFile, String content) {
        Boolean result = false;

        if (!TextUtils.isEmpty(pathToFile) && !TextUtils.isEmpty(content)) {

                File file = new File(pathToFile);

                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("MO", "ERROR: can not create file " + pathToFile + ". " + e.getMessage());
                        return result;
                    }
                }

                byte fileContent[] = content.getBytes();

                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(fileContent);
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("MO", "ERROR: can not write to file " + pathToFile + ". " + e.getMessage());
                    return result;
                }

                result = true;

        } else {
            Log.e("MO", "ERROR: Empty arguments! filename: " + pathToFile + ", content: " + content);
        }

        return result;
    }

    /**
     * Needs the host context to implement Languager, because it is cast before Language is built.
     */
    @JavascriptInterface
    public String getLangFile() {
        Log.d("MO", "Lang get file in js interfce!");

        return new Language((Languager) this.mContext).getLangFile();
    }

    /**
     * Maps readFile's ERROR-prefixed results to null so callers can test for null instead of
     * parsing text.
     */
    @JavascriptInterface
    public String readFile2(String filename) {
        String content = readFile(filename);
        if (content.indexOf("ERROR") == 0) {
            content = null;
        }
        return content;
    }

    /**
     * Returns the whole file as text with a line separator after each line, so a file that ends
     * without a newline gains one: 'a\nb' comes back as 'a\nb\n'. Problems are returned as text
     * starting with 'ERROR: ' instead of being thrown, and several callers rely on that prefix.
     */
    @JavascriptInterface
    public String readFile(String filename) {
        String errorText;

        if (TextUtils.isEmpty(filename)) {
            errorText = "ERROR: Empty arguments! filename: " + filename;
            Log.e("QuaberelMO", errorText);

            return errorText;
        }

        InputStream file;
        try {
            file  = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            errorText = "ERROR: " + filename+" does not exists";
            Log.e("QuaberelMO", errorText);
            e.printStackTrace();
            return errorText;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(file));
        StringBuilder builder = new StringBuilder();
        String line;
        boolean eof = false;
        while (!eof) {
            try {
                line = reader.readLine();
                eof = (line == null);
            } catch (IOException e) {
                errorText = "ERROR: reading file: " + filename;
                Log.e("QuaberelMO", errorText);
                e.printStackTrace();
                return errorText;
            }
            if (line != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator")); // Fixes missing newlines
            }
        }
        try {
            reader.close();
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Scans /proc/mounts, where each line holds device, mount point, file system type and options,
     * for lines mentioning vfat or /mnt. The primary external storage path is kept whenever it
     * appears; other mounts are kept only when they are backed by /dev/block/vold and are not one
     * of the excluded virtual kinds. Read errors are printed, and whatever was collected so far is
     * returned.
     */
    @JavascriptInterface
    public static ArrayList getStorageDirectories() {
        // Final set of paths
        final ArrayList rv = new ArrayList();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("vfat") || line.contains("/mnt")) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken(); // file system
                    String mount = tokens.nextToken(); // mount point
                    if (mount.equals(Environment.getExternalStorageDirectory().getPath())) {
                        // mount point is already covered by primary physical SD-CARD
                        rv.add(mount);
                    } else if (line.contains("/dev/block/vold")) {
                        // exclude virtual entries
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")) {
                            rv.add(mount);
                        }
                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return rv;
    }

    /**
     * Stores the callback on the activity first, because the scan result comes back to the
     * activity and not to this method. Only one-dimensional formats are requested, with an empty
     * prompt and free rotation.
     */
    @JavascriptInterface
    public void scanBarcode(String callback) {
        ((BaseWebViewActivity) mContext).setBarcodeCallback(callback);
        IntentIntegrator integrator = new IntentIntegrator((BaseWebViewActivity) mContext);
        integrator.setPrompt("");
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Returns JSON with internal and external blocks, each holding total, free and busy from
     * DiskUtils called with false and true respectively. The numbers are passed on unchanged from
     * DiskUtils.
     */
    @JavascriptInterface
    public String getDiskSize(){
        Map<String, Object> internalMap = new HashMap<String, Object>();
        Map<String, Object> externalMap = new HashMap<String, Object>();
        Map<String, Object> unionMap = new HashMap<String, Object>();

        internalMap.put("total", DiskUtils.totalSpace(false));
        internalMap.put("free", DiskUtils.freeSpace(false));
        internalMap.put("busy", DiskUtils.busySpace(false));

        externalMap.put("total", DiskUtils.totalSpace(true));
        externalMap.put("free", DiskUtils.freeSpace(true));
        externalMap.put("busy", DiskUtils.busySpace(true));

        unionMap.put("internal", internalMap);
        unionMap.put("external", externalMap);

        return JSONValue.toJSONString(unionMap);
    }

    /**
     * Creates a new MobiPrint3 for each call and passes it the data, printer name, options and
     * context; the two-argument form passes null options.
     */
    @JavascriptInterface
    public void mobiPrint(String data, String printerName, String options) {
        MobiPrint3 m = new MobiPrint3();
        m.print(data, printerName, options, mContext);

    }

    @JavascriptInterface
    public void mobiPrint(String data, String printerName) {
        mobiPrint(data, printerName, null);
    }

    /**
     * Passes raw text to a new MobiPrint3 instance.
     */
    @JavascriptInterface
    public void mobiPrintText(String text) {
        MobiPrint3 m = new MobiPrint3();
        m.printText(text);
    }



    /**
     * Passes null options to the static JaltevexPrint.print.
     */
    @JavascriptInterface
    public void jaltevexPrint(String data, String printerName) {
        jaltevexPrint(data, printerName, null);
    }
    @JavascriptInterface
    public void jaltevexPrint(String data, String printerName, String options) {
        JaltevexPrint.print(data, printerName, options, mContext);

    }




    /**
     * Prints through System.out rather than Log, so the lines do not carry the MO tag and nothing
     * is returned to script.
     */
    @JavascriptInterface
    public void listAllCharsets() {
        // Get the charsets available on this platform
        SortedMap charsets = Charset.availableCharsets();
        // Get an iterator over the charset names
        Iterator i = charsets.keySet().iterator();
        // Print a heading
        System.out.println( "Canonical name, Display name, Can encode, Aliases" );
        // Loop through the charsets
        while ( i.hasNext() ) {
            // Get the canonical name
            String cn = (String)i.next();
            // Get the matching Charset object
            Charset cs = (Charset)charsets.get(cn);
            // Get the display name
            String dn = cs.displayName();
            // See if this charset can be used for encoding
            boolean ce = cs.canEncode();
            // Print these to the console
            System.out.print( cn + ", " + dn + ", " + ce );
            // Get an iterator over the aliases
            Iterator j = cs.aliases().iterator();
            // Loop through the aliases
            while ( j.hasNext() ) {
                System.out.print( ", " + (String)j.next() );
            }
            // Break the line after the alias list
            System.out.println( "" );
        }
    }

    /**
     * Opens url with ACTION_VIEW in whatever app handles it and always returns false. Without such
     * an app, startActivity throws ActivityNotFoundException.
     */
    @JavascriptInterface
    public boolean openInBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(browserIntent);
        return false;
    }

    /**
     * Loads url in the second view; the back flag is true only for the exact text BACKBUTTON.
     */
    @JavascriptInterface
    public void printOnScreen(String url, String isBackable) {
        Log.d("MO", "printOnScreen");
        Log.d("MO", "backmode: " + isBackable);

        ((BaseWebViewActivity)mContext).loadContentInSecondView(url, isBackable.equals("BACKBUTTON"));
    }

    /**
     * Passes content to loadUrlInSecondView on the activity.
     */
    @JavascriptInterface
    public void loadInNewWebView(String content) {
        Log.d("MO", "mXwalkView in another view");
        ((BaseWebViewActivity)mContext).loadUrlInSecondView(content);
    }

    /**
     * Works only when the bridge is hosted by SecondActivity; any other host throws
     * ClassCastException.
     */
    @JavascriptInterface
    public void backOnMainActivity() {
        ((SecondActivity)mContext).backOnMainActivity();
    }

    /**
     * Starts an activity of another installed package by its explicit component name. If
     * startActivity throws, for example because that package is not installed, it returns false
     * instead of failing.
     */
    @JavascriptInterface
    public boolean goToHelpAppActivity() {
        Boolean isHelpInstalled = true;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.quaberel.neosalonstatus","com.quaberel.neosalonstatus.video.VideoActivity"));
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.d("MO", "NO HELP!!!!!!!!!!");
            isHelpInstalled = false;
        }
        return isHelpInstalled;
    }



    /**
     * The plain variants cast to BaseWebViewActivity and the SecondActivity variants below cast to
     * that class. unlock uses SENSOR, while setScreenOrientation with auto uses FULL_SENSOR.
     */
    @JavascriptInterface
    public void lockOrientationPortrait() {
        ((BaseWebViewActivity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @JavascriptInterface
    public void lockOrientationLandscape() {
        ((BaseWebViewActivity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @JavascriptInterface
    public void unlockOrientation() {
        ((BaseWebViewActivity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @JavascriptInterface
    public void lockOrientationPortraitSecondActivity() {
        ((SecondActivity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @JavascriptInterface
    public void lockOrientationLandscapeSecondActivity() {
        ((SecondActivity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @JavascriptInterface
    public void unlockOrientationSecondActivity() {
        ((SecondActivity)mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


    /**
     * Accepts any 32 letters or digits once dashes are removed. It does not check for hex digits
     * or dash positions, so g characters pass while a space fails. Null or empty input gives
     * false.
     */
    @JavascriptInterface
    public static boolean isValidUUID(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return false;
        }

        uuid = uuid.replace("-", "");

        if (uuid.length() != 32) {
            return false;
        }

        Pattern p = Pattern.compile("[^a-zA-Z0-9]");
        boolean isMatch = p.matcher(uuid).find();
        if(!isMatch) {
            return true;
        }

        return false;
    }

    /**
     * Passes the callback name to BluetoothHelper.findDevices on a new helper.
     */
    @JavascriptInterface
    public void findBluetoothDevices(String jsCallbackFn){
        BluetoothHelper bth = new BluetoothHelper(mContext);
        bth.findDevices(jsCallbackFn);
    }

    /**
     * Returns false when the device has no adapter or Bluetooth is turned off.
     */
    @JavascriptInterface
    public static boolean isBluetoothAvailable(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            // Device does not support Bluetooth
            return false;
        } else {
            return bluetoothAdapter.isEnabled();
        }
    }

    /**
     * Collects every top-level folder of external storage whose name contains blagajna in any
     * letter case. It then zips and uploads them to the server URL joined with
     * BuildConfig.backupUploadUrl and returns whatever zipAndUpload returns.
     */
    @JavascriptInterface
    public String getBackup(String callback) {
        File sdcard = Environment.getExternalStorageDirectory();
        Backup backup = new Backup(sdcard, getServerUrl() + BuildConfig.backupUploadUrl);

        File files[] = sdcard.listFiles();
        for (File f : files ) {
            if (f.isDirectory() && f.getName().toLowerCase().contains("blagajna")) {
                Log.d("MO", "DIRECTORY: " + f.getName());
                backup.addFolder(f);
            }
        }

        return backup.zipAndUpload();
    }

    /**
     * Runs the same backup with a null callback.
     */
    @JavascriptInterface
    public String getBackup() {
        return getBackup(null);
    }

    @JavascriptInterface
    public void finishEditing() {
    }


    @JavascriptInterface
    public void showLoading() {
    }

    @JavascriptInterface
    public void showLoading(String text) {
    }

    @JavascriptInterface
    public void hideLoading() {
    }

    /**
     * Returns a fixed configuration value; no setting is read, and the two methods below likewise
     * return constants.
     */
    @JavascriptInterface
    public String getConfigSupApplication() {
        return "pos";
    }

    @JavascriptInterface
    public String getConfigTheme() {
        return "pos-neosalon";
    }

    @JavascriptInterface
    public boolean hasEscPosQrSupport() {
        return true;
    }



}
