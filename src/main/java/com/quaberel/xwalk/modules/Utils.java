/*
 * Runs a JavaScript snippet in a WebView on the UI thread, wrapped in try/catch so that a script
 * error is logged to the page console with a "PG ERROR: " prefix instead of propagating.
 */
package com.quaberel.xwalk.modules;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

public final class Utils {
   static public void executeJavascript(Activity activity, final WebView view, final String cmd) {
       activity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               Log.d("MO", "Exec JS: " + cmd);

               // evaluateJavascript exists from KitKat (API 19) on; older versions run the same
               // text as a javascript: URL through loadUrl, with no extra headers.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                   view.evaluateJavascript("javascript:" +
                                   "try{" +
                                   cmd +
                                   "}catch(e) {" +
                                   "console.log('PG ERROR: ' + e);" +
                                   "}",
                           null);
               } else {
                   view.loadUrl("javascript:" +
                           "try{" +
                           cmd +
                           "}catch(e) {" +
                           "console.log('PG ERROR: ' + e);" +
                           "}", null);
               }
           }
       });
   }
}
