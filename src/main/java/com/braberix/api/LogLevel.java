package com.braberix.api;

/** Log levels, least to most detailed; the level is sent to the card reader as one byte. */
public enum LogLevel {
    /**
     * Logger compares these numbers, so a higher number lets more through and the order must stay.
     */
    None(0), Info(1), Full(2), Debug(3);

    private final int level;

    LogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
