package com.braberix.api;

/** Settings of the card reader that setParameter can change; the name is the XML element sent. */
public enum DeviceParameter {
    /**
     * The constant's name is the XML element sent, so renaming it changes the request.
     */
    ScreenTimeout
}
