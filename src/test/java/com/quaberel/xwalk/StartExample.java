/*
 * Builds the main activity under Robolectric, then prints the URL its WebView last loaded and the
 * class registered under each of three JavaScript interface names, or "-" where a name has none.
 */
package com.quaberel.xwalk;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric, the Android host here, and prints what it showed. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        WebView webView = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get().getWebView();
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[]{"System", "Sunmi", "Braberix"}) {
            Object registered = shadowOf(webView).getJavascriptInterface(name);
            System.out.println("Page object " + name + ": " + (registered == null ? "-" : registered.getClass().getName()));
        }
    }
}
