/*
 * Sends a block of text to a Bluetooth printer. run() starts a PrintTask, whose background step
 * gets a driver from PrinterFactory for the numeric printer code, opens an RFCOMM socket to the
 * device and writes the job. Codes 2 and 4 hand the stream to the driver's printAll. Other codes
 * stream the driver's text one character at a time and turn line breaks into printer control
 * bytes. The finally block closes the socket and disables the adapter after every attempt, whether
 * or not it succeeded.
 */
package com.quaberel.xwalk.modules.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class PrintText extends Thread {

    private BluetoothDevice mBTDevice;
    private String mTextToPrint;
    /**
     * Set to true by the background task and reset in its finally block; run() starts no new task
     * while it is true.
     */
    private boolean active;
    private Handler mHandler;
    private BluetoothAdapter btDefault;
    /**
     * Kept as a string and parsed with Integer.parseInt each time it is compared.
     */
    private String printerCode;

    public PrintText(BluetoothDevice BTDevice, String textToPrint, Handler mHandler, BluetoothAdapter btDefault, String printerCode){
        active = false;
        this.mTextToPrint = textToPrint;
        this.mBTDevice = BTDevice;
        this.mHandler = mHandler;
        this.btDefault = btDefault;
        this.printerCode = printerCode;
    }

    @Override
    public void run() {
        if(!active){
            Log.i("QuaberelMO", "Thread started...");
            // The two arguments arrive in doInBackground as strs[0] and strs[1], in this order.
            new PrintTask().execute(printerCode, mTextToPrint);

            Log.i("QuaberelMO", "Thread started... connected and printed");
        }
        else{
            Log.i("QuaberelMO", "Thread already active");
        }
    }

    private class PrintTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strs) {
            Log.i("QuaberelMO", "Thread started... executing");
            String printerCodeParam = strs[0];
            String printText = strs[1];

            // A non-numeric printer code throws NumberFormatException here, before the try, so the
            // finally block does not run and the adapter stays enabled.
            Printer printInstance = new PrinterFactory().getPrinter(Integer.parseInt(printerCodeParam), mTextToPrint);
            BluetoothSocket bluetoothSocket = null;
            try{
                try{

                    active = true;
                    Log.i("QuaberelMO", "Closing discovery");
                    // Discovery is cancelled first because an ongoing discovery scan slows down a
                    // new Bluetooth connection.
                    btDefault.cancelDiscovery();

                    Log.i("QuaberelMO", "Discovery enabled: " + btDefault.isDiscovering());
                    Log.i("QuaberelMO", "creating socket");

                    Log.i("QuaberelMO", System.getProperty("file.encoding"));
                    Log.i("QuaberelMO", "text len:" + mTextToPrint.length());
                    Log.i("QuaberelMO", "printerCode: " + printerCodeParam);

                    // open an RFCOMM socket on channel 1, falling back to the serial port profile UUID
                    try {
                        Method m = mBTDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});

                        // Calls the device's createRfcommSocket(int) through reflection, with
                        // channel 1.
                        bluetoothSocket = (BluetoothSocket)m.invoke(mBTDevice, 1);
                    } catch (InvocationTargetException e) {
                        // Only an InvocationTargetException leads to this fallback. If the method
                        // is not found, NoSuchMethodException goes to the outer handler and
                        // nothing is printed.
                        bluetoothSocket = mBTDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                    }

                    Log.i("QuaberelMO", "connecting socket");
                    bluetoothSocket.connect();


                    Log.i("QuaberelMO", "opening output stream");
                    // From here on, failures are caught by the handlers below, and the finally
                    // block still closes the socket.
                    OutputStream outputStream = bluetoothSocket.getOutputStream();
                    Log.i("QuaberelMO", "writing bytes");
                    // write to output stream
                    if(outputStream !=null) {
                        // Codes 2 and 4 send the driver's print job (getRetval() holds its JSON
                        // prefix/content/postfix) as the driver prints it.
                        if (Integer.parseInt(printerCodeParam) == 2 || Integer.parseInt(printerCodeParam) == 4) {
                            printInstance.printAll(outputStream, printInstance.getRetval(), printInstance.getEncoding());
                            // Keeps the connection open for ten seconds after printAll returns,
                            // before the stream and socket are closed.
                            Thread.sleep(10000);
                        } else {
                            // Splits the driver's text into strings of one character each, so
                            // every character can be checked for line breaks.
                            String[] toPrintBreak = printInstance.getRetval().split("");
    
                            // Printers with code 3 get an ESC-prefixed setup sequence once, before
                            // any text.
                            if(Integer.parseInt(printerCodeParam) == 3){
                                outputStream.write(27);
                                outputStream.write("(2N".getBytes());
                            }
                            for(String argValue : toPrintBreak){
                                // Carriage returns are dropped, so line endings come only from the
                                // "\n" branch. For example, "A\r\nB" is sent as A, the line-break
                                // bytes, then B.
                                argValue = argValue .equals("\r") ? "" : argValue ;
    
                                if (argValue .equals("\n")) {
                                    // Code 3 ends a line with LF followed by an ESC sequence; all
                                    // other codes get CR LF.
                                    if (Integer.parseInt(printerCodeParam) == 3) {
                                        outputStream.write(0x0A);
                                        outputStream.write(27);
                                        outputStream.write("&a0C".getBytes());
                                    } else {
                                        outputStream.write(0x0D);
                                        outputStream.write(0x0A);
                                    }
                                }
                                else {
                                    // Uses the driver's encoding. An unknown encoding name raises
                                    // UnsupportedEncodingException, which is an IOException and is
                                    // caught below.
                                    outputStream.write(argValue .getBytes(printInstance.getEncoding()));
                                }
                            }
                            Log.i("QuaberelMO", "thread sleep");
                            outputStream.flush();
                            // Waits five seconds after the flush, before the stream is closed.
                            Thread.sleep(5000);
                        }
                    }
                    Thread.yield();
                    outputStream.close();

                }catch (IOException ioe) {
                    // Logs the stack frames through the helper, not the exception message.
                    Log.e("QuaberelMO", "IO error: " + stackTrace(ioe.getStackTrace()));
                } catch (SecurityException se) {
                    Log.e("QuaberelMO", "Security error: " + stackTrace(se.getStackTrace()));
                } catch (IllegalArgumentException iae) {
                    Log.e("QuaberelMO", "IllegalArg error: " + stackTrace(iae.getStackTrace()));
                } catch(InterruptedException e) {
                    Log.e("QuaberelMO", "Interrupted error: " + stackTrace(e.getStackTrace()));
                } catch (NoSuchMethodException nsme) {
                    nsme.printStackTrace();
                } catch (IllegalAccessException iae){
                    iae.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                // Runs on both success and failure: clears the busy flag, closes any socket that
                // was created, then turns the Bluetooth adapter off.
                active = false;
                try {
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                    }
                } catch (IOException ioe) {
                    Log.e("QuaberelMO", "IO error: " + stackTrace(ioe.getStackTrace()));
                }
                btDefault.disable();
            }
            return null;

        }
    }

    /**
     * Joins the frames, each followed by a newline, into one string; an empty array gives an empty
     * string.
     */
    private String stackTrace(StackTraceElement[] stackTrace) {
        String trace = "";
        for (StackTraceElement e : stackTrace) {
            trace += e.toString() + "\n";
        }
        return trace;
    }

}
