package com.braberix.api;

/** Kinds of CommandResponse reports. */
enum TypeOfResult {
    /**
     * valueOf with any other name throws IllegalArgumentException.
     */
    EMVCONFIGURATION, BLUETOOTHNAME, STATUS
}
