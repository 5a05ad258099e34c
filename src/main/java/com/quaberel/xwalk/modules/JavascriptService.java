/*
 * Builds a reply map, serialises it to JSON and runs jsCallback(json) in the WebView; init must
 * run first, because it supplies both the context and the callback name.
 */
package com.quaberel.xwalk.modules;

import android.content.Context;

import com.quaberel.xwalk.BaseWebViewActivity;

import org.json.simple.JSONValue;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Base of the page objects that answer through a named JS callback. Every reply is one call
 * jsCallback({"_status":"success","data":[...]}) or jsCallback({"_status":"fail","_code":..,"_error":..}).
 */
public class JavascriptService {
    protected Context mContext;
    protected String jsCallback;

    public void init(Context c, String jsCallback) {
        mContext = c;
        this.jsCallback = jsCallback;
    }

    protected void sendSuccess() {
        // A success without results still sends an empty data array.
        sendSuccess(new LinkedList());
    }

    protected void sendSuccess(Collection collection) {
        // LinkedHashMap keeps _status first in the JSON text.
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("_status", "success");
        reply.put("data", collection);
        reply(reply);
    }

    protected void sendFail(String errCode, String errMessage) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("_status", "fail");
        reply.put("_code", errCode);
        reply.put("_error", errMessage);
        reply(reply);
    }

    private void reply(Map<String, Object> reply) {
        // With no callback name the reply is dropped silently.
        if (jsCallback == null) {
            return;
        }
        // mContext must be a BaseWebViewActivity, or the cast throws ClassCastException to the
        // caller.
        BaseWebViewActivity activity = (BaseWebViewActivity) mContext;
        Utils.executeJavascript(activity, activity.getWebView(), jsCallback + "(" + JSONValue.toJSONString(reply) + ")");
    }
}
