package com.braberix.api;

/** Receives what EftProtocolProcessor makes of the bytes read: frames and control messages. */
interface EftEvent {

    enum Type {
        FrameReceived, FaultyFrameReceived, PositiveACKReceived, NegativeACKReceived, EndOfSessionReceived
    }

    void onEftEvent(Type type, Frame frame);
}
