package com.braberix.api;

import java.nio.charset.Charset;

/** A card reader (or a host the card reader talks to through us) and how to reach it. */
public final class Device {
    /**
     * 30 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    private final String name, address, port;
    private final ConnectionMethod connectionMethod;
    private final int timeout;
    /** The shared secret as hex digits; it is the key of the challenge MAC. */
    private String sharedSecret;

    public Device(String name, String address, String port, ConnectionMethod connectionMethod) {
        this(name, address, port, connectionMethod, DEFAULT_TIMEOUT);
    }

    public Device(String name, String address, String port, ConnectionMethod connectionMethod, int timeout) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.connectionMethod = connectionMethod;
        this.timeout = timeout;
    }

    public String getId() {
        // Name and timeout are not part of the id. Bluetooth addresses contain colons, and paired
        // devices have an empty port, e.g. "BLUETOOTH:<address>:".
        return connectionMethod + ":" + address + ":" + port;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPort() {
        return port;
    }

    public ConnectionMethod getConnectionMethod() {
        return connectionMethod;
    }

    /** Charset of the frame codes and command XML exchanged with the device. */
    public Charset getEncoding() {
        // The same charset for every device and connection method.
        return Util.TEXT;
    }

    /** Timeout in milliseconds. */
    public int getTimeout() {
        return timeout;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    /** The shared secret as it was set (hex), which Util.hexToBytes turns into the MAC key. */
    public String getEncryptedSharedSecret() {
        // The stored string is returned unchanged, or null before setSharedSecret.
        return sharedSecret;
    }

    @Override
    public String toString() {
        // The shared secret and timeout are left out of this string.
        return "Device{name='" + name + "', address='" + address + "', port='" + port + "', connectionMethod=" + connectionMethod + '}';
    }
}
