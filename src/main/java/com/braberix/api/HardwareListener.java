package com.braberix.api;

/** Told when the hardware a connection runs on comes up or goes away. */
interface HardwareListener {
    void onConnect();

    void onDisconnect();
}
