/*
 * Holds a single shared slot for a BluetoothSocket, which code can store and later fetch through
 * one lazily created instance.
 */
package com.quaberel.xwalk.modules.printer;

import android.bluetooth.BluetoothSocket;

public class BluetoothSocketSingleton {

    private BluetoothSocket mBluetoothSocket;

    private static BluetoothSocketSingleton mInstance = null;

    private BluetoothSocketSingleton(){
        mBluetoothSocket = null;
    }

    public static BluetoothSocketSingleton getInstance(){
        if(mInstance == null)
        {
            mInstance = new BluetoothSocketSingleton();
        }
        return mInstance;
    }

    /**
     * Returns null until setBluetoothSocket has stored a socket.
     */
    public BluetoothSocket getBluetoothSocket() {
        return this.mBluetoothSocket;
    }

    public void setBluetoothSocket(BluetoothSocket socket) {
        this.mBluetoothSocket = socket;
    }

}
