/*
 * Stages of a connection, passed to Events.Status.connectionStatusChanged.
 */
package com.braberix.api;

public enum ConnectionStatus {
    Disconnected, Connecting, Initializing, Connected, Disconnecting
}
