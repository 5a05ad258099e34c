/*
 * Declares a start and stop pair, neither taking arguments.
 */
package com.braberix.api;

interface HardwareMonitor {
    void start();

    void stop();
}
