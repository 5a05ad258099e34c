package com.braberix.api;

/** Receives what EftProtocolProcessor makes of the bytes read: frames and control messages; EftPostman's timers add TimeoutExpired. */
interface EftEvent {

    enum Type {
        FrameReceived, FaultyFrameReceived, PositiveACKReceived, NegativeACKReceived, EndOfSessionReceived, TimeoutExpired
    }

    /**
     * Every event comes through this one method; type tells them apart.
     */
    void onEftEvent(Type type, Frame frame);
}
