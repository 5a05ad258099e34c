package com.braberix.api;

/** Logs a message when its level is within HapiManager's level, and hands it to the Events.Log handlers. */
final class Logger {
    private Logger() {
    }

    static void Log(String message) {
        // Unlevelled messages count as Full, so the default Info level drops them.
        Log(LogLevel.Full, message);
    }

    static void Log(LogLevel level, String message) {
        LogLevel current = HapiManager.getLogLevel();
        // None needs its own check: a message at level None (0) would otherwise pass every level.
        if (current == LogLevel.None || level.getLevel() > current.getLevel()) return;
        android.util.Log.d("Braberix", message);
        EventHandler.getInstance().onMessageLogged(level, message);
    }
}
