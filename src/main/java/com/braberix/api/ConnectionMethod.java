/*
 * The ways a Device can be reached; DeviceSearcher builds BLUETOOTH devices.
 */
package com.braberix.api;

public enum ConnectionMethod {
    BLUETOOTH, HTTPS, SIMULATOR
}
