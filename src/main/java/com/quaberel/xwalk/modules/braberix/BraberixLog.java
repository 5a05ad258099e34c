/*
 * Passes log output from the Braberix API to a JavaScript callback. API log events and direct
 * logIt calls are packed into maps with string keys. Each map goes to Braberix.sendReply with the
 * callback name set through setLogJsCallback and the reply tag "log". setLogLevel turns a plain
 * integer from the caller into a LogLevel for the API. All three sending methods read the same
 * callback field, so a later setLogJsCallback redirects every following message.
 */
package com.quaberel.xwalk.modules.braberix;

import android.content.Context;
import android.util.Log;

import com.braberix.api.Device;
import com.braberix.api.Events;
import com.braberix.api.Hapi;
import com.braberix.api.LogLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Relays log events from the Braberix API to the JavaScript callback held in jsLogCallback; it
 * registers itself with the API on construction.
 */
public class BraberixLog  implements Events.Log {
    private Braberix braberix;
    /**
     * Stays null until setLogJsCallback is called, and that null is passed on to sendReply
     * unchanged.
     */
    private String jsLogCallback;
    private LogLevel defaultLogLevel = LogLevel.Full;
    private Hapi api;
    private Context context;

    public BraberixLog(Hapi api, Context context, Braberix braberix) {
        this.api = api;
        this.context = context;
        this.braberix = braberix;
        // The handler is registered before any callback name can be set, so events raised right
        // after construction are sent with a null callback.
        api.addLogEventHandler(this);
    }

    public boolean setLogLevel(int logLevel) {
        LogLevel lLevel;

        lLevel = defaultLogLevel;
        // Maps 0 to None, 1 to Info, 2 to Full and 3 to Debug; any other value, for example 7 or
        // -1, keeps the default Full. The API's own result is returned.
        if (logLevel == 0)
            lLevel = LogLevel.None;
        else if (logLevel == 1)
            lLevel = LogLevel.Info;
        else if (logLevel == 2)
            lLevel = LogLevel.Full;
        else if (logLevel == 3)
            lLevel = LogLevel.Debug;

        return api.setLogLevel(lLevel);
    }

    public void setLogJsCallback(String callback) {
        this.jsLogCallback = callback;
    }

    @Override
    public void deviceLogsReady(String logs, Device device) {
        Log.d("MO", "Braberix::deviceLogsReady() - Start");
        Log.d("MO", "LOG: " + logs);
        Map<String, Object> toSend = new HashMap<String, Object>();
        // Unlike the other two senders, this map carries only the "log" key and no "event" key.
        toSend.put("log", logs);
        braberix.sendReply(this.jsLogCallback, toSend, "log");
    }

    @Override
    public void onMessageLogged(LogLevel logLevel, String message) {
        Log.d("MO", "Braberix::onMessageLogged() - Start");
        Log.d("MO", "logLevel: " + logLevel);
        Log.d("MO", "s: " + message);
        Map<String, Object> toSend = new HashMap<String, Object>();
        toSend.put("logLevel", logLevel.toString());
        toSend.put("log", message);
        toSend.put("event", "onMessageLogged");
        braberix.sendReply(this.jsLogCallback, toSend, "log");
    }

    public void logIt(Map<String, Object> logContent) {
        // Changes the caller's map in place; an "event" the caller already set is kept as it is.
        if (!logContent.containsKey("event"))
            logContent.put("event", "logIt");
        braberix.sendReply(this.jsLogCallback, logContent, "log");
    }
}
