package com.braberix.api;

import java.util.Map;

/** A raw link to a host that the card reader drives through Connect/Send/Receive requests; it takes no frames. */
abstract class InternetConnection extends Connection {

    InternetConnection(Device device, Connection.Mode mode) {
        super(device, mode);
    }

    public abstract void setReadTimeout(int timeout);

    public abstract void setWriteTimeout(int timeout);

    @Override
    public boolean enqueue(Frame.Code command, Map<String, Object> parameters) {
        // Always false: frames go over the card-reader link, never this one.
        return false;
    }
}
