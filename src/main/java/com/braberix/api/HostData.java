package com.braberix.api;

/** Data of a Send or Receive request: the 2-byte field first read by the parser is the host timeout in seconds. */
final class HostData {
    private final int timeout;
    private final byte[] data;

    HostData(int timeout, byte[] data) {
        this.timeout = timeout;
        // Kept, not copied, so later changes to the caller's array show here.
        this.data = data;
    }

    int getTimeout() {
        return timeout;
    }

    byte[] getData() {
        return data;
    }
}
