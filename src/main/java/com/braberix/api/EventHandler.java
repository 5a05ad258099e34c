/*
 * Keeps four sets of app callbacks, one per Events interface, and fans each event out to every
 * handler in the matching set. Each handler call becomes its own task on one shared queue, so
 * events of all kinds share one order. reportResult is the exception: it writes to the logger
 * instead of calling any handler.
 */
package com.braberix.api;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the app's handlers and calls them, in order, on one event thread, so that a handler that
 * calls back into the API does not hold up the postman or reader thread that raised the event.
 */
final class EventHandler {
    private static final EventHandler INSTANCE = new EventHandler();

    /**
     * Copy-on-write sets let events be delivered while handlers are added from another thread,
     * with no lock. Adding the same handler twice has no effect, so it still gets one call per
     * event.
     */
    private final Set<Events.Required> required = new CopyOnWriteArraySet<>();
    private final Set<Events.Status> status = new CopyOnWriteArraySet<>();
    private final Set<Events.PendingResults> pending = new CopyOnWriteArraySet<>();
    private final Set<Events.Log> log = new CopyOnWriteArraySet<>();
    /**
     * One worker thread means tasks run strictly one after another. It is a daemon, so it does not
     * keep the JVM from exiting.
     */
    private final ExecutorService thread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Braberix events");
            t.setDaemon(true);
            return t;
        }
    });

    private EventHandler() {
    }

    static EventHandler getInstance() {
        return INSTANCE;
    }

    void addRequiredEventHandler(Events.Required handler) {
        required.add(handler);
    }

    void addStatusNotificationEventHandler(Events.Status handler) {
        status.add(handler);
    }

    void addPendingResultsEventHandler(Events.PendingResults handler) {
        pending.add(handler);
    }

    void addLogEventHandler(Events.Log handler) {
        log.add(handler);
    }

    void connectionStatusChanged(final ConnectionStatus s, final Device device) {
        // The set is walked on the caller's thread, so only the handlers registered at that moment
        // get the event, each as a separate task.
        for (final Events.Status h : status) post(new Runnable() { public void run() { h.connectionStatusChanged(s, device); } });
    }

    void currentTransactionStatus(final StatusInfo info, final Device device) {
        for (final Events.Status h : status) post(new Runnable() { public void run() { h.currentTransactionStatus(info, device); } });
    }

    void signatureRequired(final SignatureRequest request, final Device device) {
        for (final Events.Required h : required) post(new Runnable() { public void run() { h.signatureRequired(request, device); } });
    }

    void endOfTransaction(final TransactionResult result, final Device device) {
        for (final Events.Required h : required) post(new Runnable() { public void run() { h.endOfTransaction(result, device); } });
    }

    void deviceDiscoveryFinished(final List<Device> devices) {
        for (final Events.Required h : required) post(new Runnable() { public void run() { h.deviceDiscoveryFinished(devices); } });
    }

    void pendingTransactionResult(final Device device) {
        for (final Events.PendingResults h : pending) post(new Runnable() { public void run() { h.pendingTransactionResult(device); } });
    }

    void transactionResultReady(final TransactionResult result, final Device device) {
        for (final Events.PendingResults h : pending) post(new Runnable() { public void run() { h.transactionResultReady(result, device); } });
    }

    void deviceLogsReady(final String logs, final Device device) {
        for (final Events.Log h : log) post(new Runnable() { public void run() { h.deviceLogsReady(logs, device); } });
    }

    void onMessageLogged(final LogLevel level, final String message) {
        for (final Events.Log h : log) post(new Runnable() { public void run() { h.onMessageLogged(level, message); } });
    }

    /** Reports of CommandRequests; the app takes none, so they are logged. */
    void reportResult(TypeOfResult type, String data, DeviceStatus deviceStatus, Device device) {
        // The data text is logged when present; the device status is logged only when data is
        // null.
        Logger.Log(LogLevel.Info, type + " report from " + device + ": " + (data != null ? data : deviceStatus));
    }

    private void post(Runnable event) {
        // The queue has no bound and runs tasks in submission order, so a slow handler delays
        // every later event of every kind.
        thread.execute(event);
    }
}
