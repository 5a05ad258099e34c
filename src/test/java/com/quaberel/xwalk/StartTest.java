/*
 * Starts the main activity under Robolectric and checks the start-up wiring: the bootstrap asset
 * page is loaded, the System object reports version 4.29, a second page object is registered, and
 * the asset file really exists.
 */
package com.quaberel.xwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quaberel.xwalk.modules.JsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsTheBootstrapPageAndRegistersThePageObjects() throws Exception {
        BaseWebViewActivity activity = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get();
        WebView webView = activity.getWebView();
        // The loaded URL points into the APK assets, so the check at the end opens the same file
        // through the AssetManager.
        assertEquals("file:///android_asset/www/index-pos.html", shadowOf(webView).getLastLoadedUrl());
        JsInterface system = (JsInterface) shadowOf(webView).getJavascriptInterface("System");
        assertEquals("4.29", system.getVersion());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Sunmi"));
        // AssetManager.open throws IOException for a missing asset, so this line fails the test in
        // that case rather than returning null.
        assertNotNull(activity.getAssets().open("www/index-pos.html"));
    }
}
