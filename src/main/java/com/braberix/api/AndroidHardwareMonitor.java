/*
 * Listens for Bluetooth adapter state broadcasts and turns them into onDisconnect or onConnect
 * calls on the connection manager's active connection, but only when that connection is a
 * Bluetooth one. The single instance must get setup before start, because start registers the
 * receiver on the stored context. start and stop are synchronized and guarded by the started flag,
 * so repeated calls register or unregister the receiver at most once.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Watches the Bluetooth adapter and tells the active Bluetooth connection when it goes off or on. */
final class AndroidHardwareMonitor implements HardwareMonitor {
    private static final AndroidHardwareMonitor INSTANCE = new AndroidHardwareMonitor();

    private AndroidConnectionManager manager;
    private Context context;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The active connection is read afresh on each broadcast, so a connection made after
            // start is still covered.
            Connection connection = manager.activeConnection;
            if (connection == null || connection.getDevice().getConnectionMethod() != ConnectionMethod.BLUETOOTH) return;
            // ERROR is the default when the extra is missing; it matches neither branch, so such a
            // broadcast is ignored, as are the turning-on and turning-off states.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF) connection.onDisconnect();
            else if (state == BluetoothAdapter.STATE_ON) connection.onConnect();
        }
    };

    private AndroidHardwareMonitor() {
    }

    static AndroidHardwareMonitor getInstance() {
        return INSTANCE;
    }

    void setup(AndroidConnectionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public synchronized void start() {
        if (started) return;
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        started = true;
    }

    @Override
    public synchronized void stop() {
        if (!started) return;
        context.unregisterReceiver(receiver);
        started = false;
    }
}
