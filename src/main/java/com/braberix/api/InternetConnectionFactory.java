package com.braberix.api;

/** Makes the connection through which the card reader reaches its host. */
interface InternetConnectionFactory {
    /**
     * SimulationConnection's factory returns null, so callers must allow for having no connection.
     */
    InternetConnection getInternetConnection(Device device);
}
