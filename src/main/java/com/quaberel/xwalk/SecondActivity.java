/*
 * Shows a second WebView started by BaseWebViewActivity, loading either an HTML string or a URL
 * passed in the intent extras. It opens its own pair of SQLDatabase files and exposes a
 * JsInterface to the page as System2. Like the main activity, it forwards hardware keys and
 * keyboard visibility to the page as jQuery events. Back either starts the main activity or is
 * passed to the page, depending on an extra. The AdvancedWebView listener methods do nothing,
 * while lifecycle calls and activity results are forwarded to the view.
 */
package com.quaberel.xwalk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaberel.xwalk.modules.DeviceStorage;
import com.quaberel.xwalk.modules.JsInterface;
import com.quaberel.xwalk.modules.SQLDatabase;
import com.quaberel.xwalk.modules.Utils;
import com.quaberel.xwalk.modules.utils.Languager;

import im.delight.android.webview.AdvancedWebView;

public class SecondActivity extends Activity implements AdvancedWebView.Listener, Languager {
    private AdvancedWebView mXwalkView;
    /**
     * Read from BACK_ON_BACKBUTTON and false when the extra is absent, as with
     * loadUrlInSecondView, which never sets it.
     */
    private Boolean backOnBackButton;
    private SQLDatabase db;
    private SQLDatabase dbSafe;
    private DeviceStorage deviceStorage;
    private String lang = BuildConfig.lang;

    private JsInterface jsi;

    public String getLang() {
        return lang;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // These database names differ from the ones the main activity opens.
        db = new SQLDatabase(this, "SuperiusLocalDB2");
        dbSafe = new SQLDatabase(this, "SuperiusSafeDB2");
        deviceStorage = new DeviceStorage(this);
        jsi = new JsInterface(this, db, dbSafe, deviceStorage);
        setWebView();
    }

    protected void setWebView() {

        setContentView(R.layout.second);
        mXwalkView = (AdvancedWebView) findViewById(R.id.activity_second);
        if (mXwalkView == null) {
            Log.e("MO", "mXwalkView IS NULL!!!!!");
        }

        mXwalkView.setWebChromeClient(new WebChromeClient());

        // Any SSL error cancels the load. Returning false from shouldOverrideUrlLoading keeps
        // every navigation inside this view.
        mXwalkView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        final View activityRootView = mXwalkView;
        // Uses the same rule as the main activity: a height difference over 100 px reports the
        // keyboard open, exactly 0 reports it closed, and anything in between sends nothing.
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

        String urlToLoad = getIntent().getStringExtra("URL_TO_LOAD");
        String htmlToLoad = getIntent().getStringExtra("HTML_TO_LOAD");

        // Read once here, so a later intent does not change the back-key behaviour.
        backOnBackButton = getIntent().getBooleanExtra("BACK_ON_BACKBUTTON", false);

        final WebSettings webSettings = mXwalkView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadWithOverviewMode(true);
        // Enable DomStorage on Webview
        webSettings.setDomStorageEnabled(true);
        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is turned on only for debug builds or when
            // forceDebug is set. The API is only present from KitKat onward.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG || BuildConfig.forceDebug);
        }

        // A different bridge name from the main activity's System, so pages written for this view
        // must call window.System2.
        mXwalkView.addJavascriptInterface(jsi, "System2");

        Log.d("MO", "URL TO LOAD: " + urlToLoad);
        Log.d("MO", "HTML TO LOAD: " + htmlToLoad);
        // HTML takes priority over a URL when both extras are present. It is loaded with a null
        // base URL, so relative links in it have no base to resolve against.
        if (htmlToLoad != null) {
            mXwalkView.loadDataWithBaseURL(null, htmlToLoad, "text/html", "UTF-8", null);
        } else {
            mXwalkView.loadUrl(urlToLoad);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume the superclass runs before the view; on pause the view is paused before the
        // superclass.
        mXwalkView.onResume();
    }

    @Override
    protected void onPause() {
        mXwalkView.onPause();
        super.onPause();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // backOnMainActivity starts the main activity without finishing this one; otherwise
            // the page receives a backbutton event.
            if (backOnBackButton) {
                backOnMainActivity();
            } else {
                Utils.executeJavascript(this, mXwalkView, "$(document).trigger(\"backbutton\")");
            }
            return true;
        }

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
        Utils.executeJavascript(this, mXwalkView, "$(window).trigger(\"androidKeyboardOn\", " + isOpen + ")");
    }

    public void backOnMainActivity() {
        // A plain intent with no flags, so the back stack behaviour depends on the main activity's
        // launch mode.
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards the result so the view can receive results for activities it started.
        mXwalkView.onActivityResult(requestCode, resultCode, intent);
    }    
}
