package com.braberix.api;

import android.content.Context;

public final class HapiFactory {
    private HapiFactory() {
    }

    /** Sets the connection manager and hardware monitor going and gives the API that reports to required. */
    public static Hapi getAsyncInterface(Events.Required required, Context context) {
        // The manager is a single instance. Each call sets it up again and adds another Required
        // handler to the shared set.
        AndroidConnectionManager manager = AndroidConnectionManager.getInstance();
        manager.setupConnectionManager(context);
        manager.startHardwareMonitor();
        EventHandler.getInstance().addRequiredEventHandler(required);
        // Every call returns a new HapiManager, and all of them share the one manager.
        return new HapiManager(manager);
    }
}
