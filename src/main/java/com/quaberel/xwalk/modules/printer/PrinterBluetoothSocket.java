/*
 * Opens an RFCOMM connection to a Bluetooth printer device and stores the connected socket in
 * BluetoothSocketSingleton for later reuse. openSocket is the entry point: it tries an insecure
 * socket first and then secure sockets. openSocketInsecure throws when its connect fails, while
 * openSocketSecure returns null. Before the retries, rescheduleTimeout(10000) is called on the
 * optional PrintMod.
 */
package com.quaberel.xwalk.modules.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class PrinterBluetoothSocket {

    /**
     * May be null; the fallback attempts in openSocket still run, only the rescheduleTimeout calls
     * are skipped.
     */
    protected PrintMod context = null;

    public PrinterBluetoothSocket(PrintMod context){
        this.context = context;
    }

    /**
     * Returns a connected socket or null, closing any previously stored socket first. Attempts run
     * in this order: one insecure connect, then openSocketSecure (up to two connects), then
     * openSocketSecure once more if that gave null, for at most five connect attempts.
     */
    public BluetoothSocket openSocket(BluetoothDevice mBluetoothDevice) throws IOException {

        BluetoothSocket mBluetoothSocket = BluetoothSocketSingleton.getInstance().getBluetoothSocket();
        if(mBluetoothSocket != null) {
            mBluetoothSocket.close();
        }

        try {
            Log.d("MOe", "Opening insecure socket...");
            mBluetoothSocket = openSocketInsecure(mBluetoothDevice);
        } catch (Exception e) {
            // Set to null so the finally block falls back to a secure socket; openSocketInsecure
            // has already closed its failed socket.
            mBluetoothSocket = null;
            Log.d("MOe", "Fail opening insecure socket...");
            e.printStackTrace();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if(context!=null) {
                context.rescheduleTimeout(10000);
            }

        } finally {

            // This runs inside finally, so an IOException thrown by openSocketSecure here leaves
            // openSocket without storing anything.
            if (mBluetoothSocket == null) {
                Log.e("MOe", "openSocketInsecure returned null");
                Log.d("MOe", "Opening secure socket...");
                mBluetoothSocket = openSocketSecure(mBluetoothDevice);
            }

            if (mBluetoothSocket == null) {
                Log.d("MOe", "Fail opening secure socket...");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Both branches make the same second secure attempt; a present context only adds
                // the timeout reschedule before it.
                if(context!=null) {
                    context.rescheduleTimeout(10000);
                    mBluetoothSocket = openSocketSecure(mBluetoothDevice);
                    Log.d("MOe", "Opening secure socket again...");
                }else{
                    mBluetoothSocket = openSocketSecure(mBluetoothDevice);
                    Log.d("MOe", "Opening secure socket again...");
                }
            }

        }

        // Only a non-null socket is written to the singleton.
        if (mBluetoothSocket != null) {
            BluetoothSocketSingleton.getInstance().setBluetoothSocket(mBluetoothSocket);
        } else {
            Log.d("MOe", "Fail opening secure and insecure socket...");
            Log.e("MOe", "openSocket returned null");
        }

        return mBluetoothSocket;
    }


    /**
     * Calls the device's createInsecureRfcommSocket(int) through reflection with channel 1, then
     * connects; reflection failures and connect failures both propagate to openSocket.
     */
    private BluetoothSocket openSocketInsecure(BluetoothDevice mBluetoothDevice) throws Exception {
        Method mMethod;
        BluetoothSocket mBluetoothSocket;

        mMethod = mBluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] { int.class });

        mBluetoothSocket = (BluetoothSocket) mMethod.invoke(mBluetoothDevice, 1);
        try {
            Log.d("MO","Opening insecure socket...");
            Log.d("MOe","Opening insecure socket - method 1...");
            mBluetoothSocket.connect();

        } catch (IOException e) {
            Log.d("MOe", "Fail opening insecure socket - method 1...");

            // If the device is still bonding after a failed connect, waits in 3000 ms steps up to
            // 10 times (at most 30 s) while bonding lasts, then rethrows.
            int i = 10;
            if(mBluetoothDevice!=null && mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                while (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING && i>0) {
                    Log.e("MO", "Device is still bonding... waiting 3 more seconds...");
                    i--;
                    Thread.sleep(3000);
                }
            }
            e.printStackTrace();
            try {
                // Close errors are swallowed so that the original IOException is the one rethrown.
                mBluetoothSocket.close();
            } catch (IOException ce) {}
            throw e;
        }
        return mBluetoothSocket;
    }

    /**
     * Creates a channel-1 socket through reflective createRfcommSocket, or a UUID-based one if
     * reflection fails, and returns it connected, or null after two failed connects.
     */
    private BluetoothSocket openSocketSecure(BluetoothDevice mBluetoothDevice) throws IOException {
        Method mMethod;
        BluetoothSocket mBluetoothSocket;
        try {
            Log.d("MOe","Opening secure socket - method 1...");
            mMethod = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
            mBluetoothSocket = (BluetoothSocket) mMethod.invoke(mBluetoothDevice, 1);

        } catch (Exception e) {
            Log.d("MOe","Fail opening secure socket - method 1...");
            e.printStackTrace();
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        }
        try {
            Log.d("MOe","Opening secure socket - method 2...");
            mBluetoothSocket.connect();
        } catch (IOException e) {
            Log.d("MOe","Fail opening secure socket - method 2...");
            e.printStackTrace();
            // A socket cannot be reconnected after a failed connect, so it is closed and a fresh
            // one is created for the retry.
            try {
                mBluetoothSocket.close();
            } catch (IOException ce) {}
            // The retry always uses a UUID-based socket, even when the first attempt used the
            // reflective channel-1 socket.
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            try {
                Log.d("MOe","Opening secure socket - method 2, again...");
                mBluetoothSocket.connect();
            } catch (IOException e2) {
                Log.d("MOe","Fail opening secure socket - method 2, again...");
                e2.printStackTrace();
                try {
                    mBluetoothSocket.close();
                } catch (IOException ce) {}
                mBluetoothSocket = null;
            }
        }
        return mBluetoothSocket;
    }
}
