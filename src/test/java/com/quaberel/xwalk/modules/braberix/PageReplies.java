package com.quaberel.xwalk.modules.braberix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Collects the JS that the page object runs in the web view, running the main looper one task at a time. */
public class PageReplies {
    private final WebView webView;
    private final List<String> evaluated = new ArrayList<>();
    /**
     * The last script already collected. It is compared by reference, so the same text evaluated
     * again as a new String is still collected.
     */
    private String seen;

    public PageReplies(WebView webView) {
        this.webView = webView;
    }

    /** Waits (at most 10 s) for the next reply to the JS callback cb that holds text, and gives its JSON. */
    public JSONObject reply(String cb, String text) throws InterruptedException {
        String prefix = "javascript:try{" + cb + "(JSON.parse('";
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            if (last != null && last != seen) evaluated.add(seen = last);
            for (int i = 0; i < evaluated.size(); i++) {
                String js = evaluated.get(i);
                if (js.startsWith(prefix) && js.contains(text)) {
                    // Removed so that one reply is never returned twice.
                    evaluated.remove(i);
                    // Everything between cb(JSON.parse(' and '))}catch is the escaped JSON.
                    String json = js.substring(prefix.length(), js.indexOf("'))}catch"));
                    // Undoes the JS string escaping: \' becomes ' and \\ becomes \.
                    return (JSONObject) JSONValue.parse(json.replace("\\'", "'").replace("\\\\", "\\"));
                }
            }
            // One task at a time, so each evaluated script is seen before the next replaces it.
            // When idle, sleeping lets background threads post.
            if (looper.isIdle()) Thread.sleep(10);
            else looper.runOneTask();
        }
        throw new AssertionError("No reply to " + cb + " with " + text + " in " + evaluated);
    }
}
