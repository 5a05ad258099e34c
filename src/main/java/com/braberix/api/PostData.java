package com.braberix.api;

/**
 * An HTTPS post the card reader asks for: timeout in seconds, main host and port, backup host and
 * port, and the raw HTTP request.
 */
final class PostData {
    private final int timeout;
    /**
     * Ports stay as text; only getMainPort turns one into a number.
     */
    private final String mainHost, mainPort, backupHost, backupPort;
    private final byte[] data;

    PostData(int timeout, String mainHost, String mainPort, String backupHost, String backupPort, byte[] data) {
        this.timeout = timeout;
        this.mainHost = mainHost;
        this.mainPort = mainPort;
        this.backupHost = backupHost;
        this.backupPort = backupPort;
        // Kept, not copied.
        this.data = data;
    }

    int getTimeout() {
        return timeout;
    }

    String getMainHost() {
        return mainHost;
    }

    int getMainPort() {
        // Parsed on each call; a non-numeric port throws NumberFormatException.
        return Integer.parseInt(mainPort);
    }

    byte[] getData() {
        return data;
    }
}
