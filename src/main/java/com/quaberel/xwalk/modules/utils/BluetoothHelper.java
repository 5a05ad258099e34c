/*
 * Registers a receiver for found-device and discovery-finished broadcasts, then starts discovery.
 * Each found device is added to the shared list, and when discovery finishes the receiver removes
 * itself and sends the list as JSON to the named page function.
 */
package com.quaberel.xwalk.modules.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.modules.Utils;

import org.json.simple.JSONValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Searches for Bluetooth devices and, when the search ends, calls the page's callback with the
 * devices found: [{"name":..,"address":..},..].
 */
public class BluetoothHelper {
    private final Context context;
    /**
     * The list is never cleared, so a second findDevices on the same instance also reports the
     * devices of the first.
     */
    private final List<Map<String, String>> found = new ArrayList<>();

    public BluetoothHelper(Context context) {
        this.context = context;
    }

    public void findDevices(final String jsCallbackFn) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Without the finished action the receiver would never unregister or answer the page.
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Map<String, String> entry = new LinkedHashMap<>();
                    // getName can be null for a device that reports no name; the JSON then holds
                    // null.
                    entry.put("name", device.getName());
                    entry.put("address", device.getAddress());
                    found.add(entry);
                } else {
                    // Any broadcast other than ACTION_FOUND is the finished one, the only other
                    // action in the filter.
                    context.unregisterReceiver(this);
                    BaseWebViewActivity activity = (BaseWebViewActivity) context;
                    Utils.executeJavascript(activity, activity.getWebView(), jsCallbackFn + "(" + JSONValue.toJSONString(found) + ")");
                }
            }
        }, filter);
        adapter.startDiscovery();
    }
}
