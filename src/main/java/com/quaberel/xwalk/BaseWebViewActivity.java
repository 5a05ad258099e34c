/*
 * Hosts the main WebView, which loads the bundled bootstrap page and gives its JavaScript native
 * access to databases, settings, barcode scanning and a bound printer service. onCreate builds the
 * two SQLDatabase instances, DeviceStorage and JsInterface first, because setUpConfig calls
 * jsi.getVersion() and setWebView registers jsi with the page. Server URL overrides live in the
 * default shared preferences and are cached in fields after the first read. Hardware keys,
 * keyboard visibility and barcode results go back to the page as JavaScript run through
 * Utils.executeJavascript. The printer service is bound during setup and unbound in onDestroy, and
 * woyouService stays null until the binding connects.
 */
package com.quaberel.xwalk;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.quaberel.xwalk.modules.DeviceStorage;
import com.quaberel.xwalk.modules.JsInterface;
import com.quaberel.xwalk.modules.SQLDatabase;
import com.quaberel.xwalk.modules.Utils;
import com.quaberel.xwalk.modules.braberix.Braberix;
import com.quaberel.xwalk.modules.printer.driver.Sunmi;
import com.quaberel.xwalk.modules.utils.Languager;
import com.quaberel.xwalk.modules.utils.UpgradeDb;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class BaseWebViewActivity extends Activity implements Languager {
    private WebView mXwalkView;
    private SQLDatabase db;
    private SQLDatabase dbSafe;
    private DeviceStorage deviceStorage;
    public BluetoothSocket bs = null;
    private Context mContext;
    /**
     * Set by connService when the printer service connects and reset to null when it disconnects;
     * SunmiJSObject reads it on every call.
     */
    private IWoyouService woyouService;

    public boolean firstBoot = true;

    /* App config */
    private String serverUrl = BuildConfig.isTest? BuildConfig.serverTestUrl : BuildConfig.serverUrl;
    public boolean developerMode = false;
    private String loginUrl = BuildConfig.loginUrl;
    private boolean forceDebug = BuildConfig.forceDebug;
    private String application = BuildConfig.quaberelAppName;
    /**
     * Placeholder until setUpConfig replaces it with the app_name string resource.
     */
    private String appName = "POS";
    private boolean loginAppIsDifferent = BuildConfig.loginAppIsDifferent;
    /**
     * setUpConfig may override the BuildConfig value by device model and logs the result.
     */
    private boolean useFastStorage = BuildConfig.useFastStorage;
    private String bootstrapUri = BuildConfig.bootstrapUri;
    private boolean lockOrientation = BuildConfig.lockOrientation;
    private String lang = BuildConfig.lang;

    /**
     * Never assigned in this class, so getSelfHostedApk returns false.
     */
    private Boolean selfHostedApk = false;

    /**
     * Created in onCreate before setUpConfig and setWebView, which both depend on it.
     */
    private JsInterface jsi;
    /* END App config */

    private void setUpConfig()
    {
        Log.i("MO", "acme setUpConfig");

        Log.i("MO", "serverUrl: " + serverUrl);
        Log.i("MO", "developerMode: " + developerMode);
        Log.i("MO", "loginUrl: " + loginUrl);
        Log.i("MO", "application: " + application);
        appName = getString(R.string.app_name);
        Log.i("MO", "appName: " + appName);
        Log.i("MO", "loginAppIsDifferent: " + loginAppIsDifferent);
        Log.i("MO", "useFastStorage: " + useFastStorage);
        Log.i("MO", "bootstrap_uri: " + bootstrapUri);
        Log.i("MO", "lock_orientation: " + lockOrientation);
        Log.i("MO", "force_dubug" + forceDebug);

        Log.i("MO", "lang" + lang);

        // per-device override of the storage choice
        if (Build.MANUFACTURER.equals("HUAWEI")
                && Build.MODEL.equals("MediaPad 7 Lite")) {
            // For this one device model the build setting is forced off; the next branch forces it
            // on for any model whose name contains "EVO 3D".
            useFastStorage = false;
        } else if (Build.MODEL.contains("EVO 3D")) {
            useFastStorage = true;
        }

        Log.d("MO", "Device: '" + Build.MODEL + "'");
        Log.d("MO", "Use fast storage: " + useFastStorage);
        // BOOT_SERVER_URL remembers which build server URL the last launch used. For example, if
        // the last launch stored the test URL and this build uses the production URL, the values
        // differ, so any user-set SERVER_URL is removed and getServerUrl falls back to serverUrl.
        String bootServerUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("BOOT_SERVER_URL", null);
        if (bootServerUrl == null || !bootServerUrl.equals(serverUrl)) {
            // server changed since last boot, drop the saved server override
            PreferenceManager.getDefaultSharedPreferences(this).edit().remove("SERVER_URL").commit();
        }
        // commit() writes synchronously, so the marker is stored before setup continues.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("BOOT_SERVER_URL", serverUrl).commit();

        // Locking only forces portrait on small screens; see setDefaultScreenOrientation.
        if (lockOrientation) {
            setDefaultScreenOrientation();
        }

        // getPreferences is private to this activity and separate from the default preferences
        // that hold the server URLs. appRunBefore holds the last app version seen and is rewritten
        // only when the version changes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        String hasRunBefore = preferences.getString("appRunBefore", null);
        String current = jsi.getVersion();
        Log.d("MO", "Has run before: " + hasRunBefore);
        if (hasRunBefore == null || !hasRunBefore.equals(current)) {
            preferences.edit().putString("appRunBefore", current).commit();
        }

        // Binding is started last; the binder arrives later through connService, so the printer is
        // not usable straight after onCreate.
        initializeSunmi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, which happens later in setWebView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        db = new SQLDatabase(this, "QuaberelLocalDB");
        dbSafe = new SQLDatabase(this, "QuaberelSafeDB");
        deviceStorage = new DeviceStorage(this);
        jsi = new JsInterface(this, db, dbSafe, deviceStorage);

        mContext = this;
        // Migrates the safe database before the page is loaded and can reach it through jsi.
        UpgradeDb.migrateSafeDB(dbSafe);

        setUpConfig();

        setWebView();
    }

    private void initializeSunmi() {
        // The service is started as well as bound, and BIND_AUTO_CREATE creates it if needed, so
        // the binding can connect when the service was not already running.
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        startService(intent);
        bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    public WebView getWebView() {
        return this.mXwalkView;
    }

    public String getBootstrapUri() {
        return bootstrapUri;
    }

    @Override
    public String getLang() {
        return lang;
    }

    public WebView getWebViewLayout() {
        return (WebView) findViewById(R.id.activity_main);
    }

    protected void setWebView() {
        setContentView(R.layout.main);
        mXwalkView = getWebViewLayout();
        if (mXwalkView == null) {
            Log.e("MO", "mXwalkView IS NULL!!!!!");
        }
        mXwalkView.setWebViewClient(new WebViewClient());

        final View activityRootView = mXwalkView;
        // Runs on every layout pass, so the page may get the same state several times. The
        // difference between the root view height and the WebView height is treated as the
        // keyboard height. For example, a root of 1280 px and a WebView of 800 px give 480, which
        // is over 100, so true is sent. Only exactly 0 sends false, and differences from 1 to 100
        // send nothing.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Check if keyboard is displayed or not
                int diffHeight = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                if (diffHeight > 100) {
                    // keyboard probably displayed
                    dispatchKeyboardPosition(true);
                } else if (diffHeight == 0) {
                    // keyboard probably closed
                    dispatchKeyboardPosition(false);
                }
            }
        });

        final WebSettings webSettings = mXwalkView.getSettings();
        // Enable DomStorage on Webview
        webSettings.setDomStorageEnabled(true);
        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // All three bridges are registered before loadUrl, so the first page can already call
        // window.System, window.Sunmi and window.Braberix.
        mXwalkView.addJavascriptInterface(jsi, "System");
        mXwalkView.addJavascriptInterface(new SunmiJSObject(), "Sunmi");
        mXwalkView.addJavascriptInterface(new Braberix(this), "Braberix");
        mXwalkView.loadUrl(BuildConfig.bootstrapUri);
    }

    public void loadUrlInSecondView(String url) {
        Intent intent = new Intent(this, SecondActivity.class);
        intent.putExtra("URL_TO_LOAD", url);
        startActivity(intent);
    }

    /**
     * SecondActivity loads this HTML instead of a URL, and the flag decides whether back returns
     * to this activity.
     */
    public void loadContentInSecondView(String content, boolean backOnBack) {
        Intent intent = new Intent(this, SecondActivity.class);
        intent.putExtra("HTML_TO_LOAD", content);
        intent.putExtra("BACK_ON_BACKBUTTON", backOnBack);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mXwalkView != null) {
            // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
            // one; onResume restarts them.
            mXwalkView.pauseTimers();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mXwalkView != null) {
            mXwalkView.resumeTimers();
        }
        // Reopens both databases on each resume so they are open again after a pause.
        checkDatabases();
    }

    private void checkDatabases() {
        db.reopenDb();
        dbSafe.reopenDb();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call made from setUpConfig during onCreate.
        unbindService(connService);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("MO", "onActivityResult.requestCode : " + requestCode);
        Log.d("MO", "onActivityResult.resultCode : " + resultCode);
        switch (requestCode) {
            // Only scanner results are handled. A cancelled scan yields null contents, and nothing
            // is sent to the page.
            case IntentIntegrator.REQUEST_CODE: {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    if (result.getContents() != null) {
                        Log.d("MO", "onActivityResult.result.getContents() : " + result.getContents());
                        replyBarcode(result.getContents());
                    }
                }
                break;
            }
        }
    }

    /**
     * Always the build-time URL, ignoring any SERVER_URL override.
     */
    public String getOriginalServerUrl() {
        return serverUrl;
    }

    /**
     * Filled on the first getServerUrl call and updated by setServerUrl; it lives as long as this
     * activity instance.
     */
    private String cachedServerUrl = null;

    public String getServerUrl() {
        if(cachedServerUrl != null) {
            return cachedServerUrl;
        }
        // With no SERVER_URL stored, the build URL is returned and cached.
        cachedServerUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("SERVER_URL", serverUrl);
        Log.d("MO", "AJAX server URL: " + cachedServerUrl);
        return cachedServerUrl;
    }

    public void setServerUrl(String url) {

        // Writes the preference and the cache together, so later reads don't need to go back to
        // the preferences.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("SERVER_URL", url).commit();
        cachedServerUrl = url;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getApplicationName() {
        return BuildConfig.quaberelAppName;
    }

    /**
     * True only when the build flag is set and the effective server equals the build URL. A
     * user-set server therefore turns it false even when the flag is on.
     */
    public boolean isLoginAppDifferent() {
        String server = getServerUrl();
        return loginAppIsDifferent && server.equals(serverUrl);
    }

    public Boolean getSelfHostedApk() {
        return selfHostedApk;
    }

    private String cachedServerDefaultUrl = null;

    public String getServerDefaultUrl() {
        if (cachedServerDefaultUrl != null) {
            return cachedServerDefaultUrl;
        }

        // Falls back to "/domain" when no path has been stored.
        cachedServerDefaultUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("SERVER_URL_PATH", "/domain");
        Log.d("MO", "JAVA server URL Path: " + cachedServerDefaultUrl);
        return cachedServerDefaultUrl;
    }

    public void setServerDefaultUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("SERVER_URL_PATH", url).commit();
        cachedServerDefaultUrl = url;
    }

    /**
     * Uses the same default preferences as the SERVER_URL keys. Writing those keys here does not
     * update the cached fields, which keep their old values until the activity is recreated.
     */
    public void storageSet(String key, String val) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, val).commit();
    }

    public String storageGet(String key) {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
    }

    public void destroy(boolean clean) {
        if(dbSafe != null) {
            // The safe database is closed before the local one, and then the activity finishes.
            dbSafe.close();
        }
        if(db != null) {
            db.close();
        }
        finish();
    }

    private void addShortcut() {
        Log.d("MO", "Adding shortcut to home screen.");
        Intent shortcutIntent = new Intent(getApplicationContext(), BaseWebViewActivity.class);

        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra("duplicate", false);  // don't create a duplicate shortcut

        String drawableNameWebExtracted = "@drawable/ic_launcher";
        String regEx = "\\/([\\w]+)\\.png$";
        Pattern drawableNamePattern = Pattern.compile(regEx);
        Matcher match = drawableNamePattern.matcher(drawableNameWebExtracted);
        if (match.find()) {
            drawableNameWebExtracted = match.group(1);
        }

        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                getApplicationContext(),
                getResources().getIdentifier(
                        drawableNameWebExtracted,
                        "drawable",
                        getPackageName()
                )
        );

        addIntent.putExtra(
            Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
            iconRes
        );

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);
        getApplicationContext().sendBroadcast(addIntent);
    }

    public void setDefaultScreenOrientation() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Takes the longer screen side in pixels and converts it to dp. For example, 1080x1920 at
        // density 3.0 gives 640 dp, which is under 750, so portrait is forced. 1200x1920 at
        // density 1.5 gives 1280 dp, and the orientation is left free.
        int bigger = metrics.widthPixels < metrics.heightPixels ? metrics.heightPixels : metrics.widthPixels;
        double sizeInDp = (double) bigger / (double) metrics.density;
        Log.d("MO", "SCREEN SIZE : " + sizeInDp);
        if (sizeInDp < 750d) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mXwalkView.getUrl().startsWith("file")) {
                Utils.executeJavascript(this, mXwalkView, "$(document).trigger(\"backbutton\")");
            } else {
                mXwalkView.loadUrl(bootstrapUri, null);
            }
            return true;
        }

        // DEL, ESCAPE and numpad ENTER go to the page as a hardKeyPress event carrying the key
        // name, and the activity does not handle them itself.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP) {
            Utils.executeJavascript(this, mXwalkView, "$(document).trigger(\"hardKeyPress\", \"DELETE\")");
            return true;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE && event.getAction() == KeyEvent.ACTION_UP) {
            Utils.executeJavascript(this, mXwalkView, "$(document).trigger(\"hardKeyPress\", \"ESCAPE\")");
            return true;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            Utils.executeJavascript(this, mXwalkView, "$(document).trigger(\"hardKeyPress\", \"ENTER\")");
            return true;
        }
        Log.d("MO dispatchKeyEvent", event + " " + event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }

    public void dispatchKeyboardPosition(boolean isOpen) {
        // The boolean is joined into the script as the literal true or false.
        Utils.executeJavascript(this, mXwalkView, "$(window).trigger(\"androidKeyboardOn\", " + isOpen + ")");
    }

    // Barcode scanning callback
    private String barcodeCallback;

    public void setBarcodeCallback(String barcodeCallback) {
        this.barcodeCallback = barcodeCallback;
    }

    private void replyBarcode(String contents) {
        // contents are passed as an escaped JS string literal
        Utils.executeJavascript(this, mXwalkView, barcodeCallback + "(" + JSONObject.quote(contents) + ")");
        Utils.executeJavascript(this, mXwalkView, "");
    }

    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };

    /**
     * Passed to every Sunmi.print call; all three callbacks ignore what the service reports.
     */
    ICallback icallback = new ICallback.Stub() {

        @Override
        public void onRunResult(boolean isSuccess) throws RemoteException {

        }

        @Override
        public void onReturnString(String result) throws RemoteException {

        }

        @Override
        public void onRaiseException(int code, String msg) throws RemoteException {
        }
    };

    /**
     * Exposed to the page as window.Sunmi; each method reads woyouService at call time.
     */
    class SunmiJSObject {

        @JavascriptInterface
        public boolean isSunmi() {
            // Returns true whenever the model query succeeds. Any exception gives false, including
            // the NullPointerException raised while the service is not yet connected.
            try {
                String modal = woyouService.getPrinterModal();
                System.out.println(modal);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @JavascriptInterface
        public void print(String text, String style) {
            // The two-argument form delegates with a null callback.
            this.print(text, style, null);
        }

        @JavascriptInterface
        public void print(String text, String style, String callback) {
            // Sunmi.print takes the callback first, before the text and style.
            Sunmi.print(callback, text, style, mContext, woyouService, icallback);
        }

    }

}
