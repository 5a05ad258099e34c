/*
 * Gives the app Bluetooth devices, either the adapter's bonded ones at once or new ones by
 * starting a discovery.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

final class DeviceSearcher {
    private DeviceSearcher() {
    }

    static List<Device> getPairedDevices(BluetoothAdapter adapter) {
        List<Device> devices = new ArrayList<>();
        for (BluetoothDevice d : adapter.getBondedDevices()) {
            // Bluetooth devices get an empty port, so getId gives BLUETOOTH:<address>: with a
            // trailing colon.
            devices.add(new Device(d.getName(), d.getAddress(), "", ConnectionMethod.BLUETOOTH));
        }
        return devices;
    }

    /** Starts a discovery; its ACTION_FOUND and ACTION_DISCOVERY_FINISHED broadcasts bring the results. */
    static void listBluetoothDevicesAsync(BluetoothAdapter adapter) {
        // A running discovery is cancelled first, so that a fresh one starts.
        if (adapter.isDiscovering()) adapter.cancelDiscovery();
        adapter.startDiscovery();
    }
}
