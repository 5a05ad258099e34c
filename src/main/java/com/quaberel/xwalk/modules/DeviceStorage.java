package com.quaberel.xwalk.modules;

import android.content.Context;

/**
 * The page's key/value store for values that belong to this device (System.deviceStorage()),
 * kept in its own database beside the local and safe ones, with SQLDatabase's page methods.
 */
public class DeviceStorage extends SQLDatabase {
    public DeviceStorage(Context context) {
        // This name keeps the store apart from the other databases; a new name starts an empty
        // store.
        super(context, "QuaberelDeviceDB");
    }
}
