/*
 * RFCOMM link to a reader over a Bluetooth socket, built on EftConnection with a factory that
 * gives each host device a BureauConnection. open connects the socket and leaves the status at
 * Initializing, and read moves it to Connected on the first data it sees. write and read throw
 * IOException once isConnected fails. close tears down the socket and streams and always ends
 * Disconnected. Each I/O method is synchronized on this object, so open, close, read and write
 * never overlap.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

final class BluetoothConnection extends EftConnection {
  /**
   * Service record UUID passed to createRfcommSocketToServiceRecord; the remote device must
   * advertise the same one.
   */
  private static final UUID API_UUID = UUID.fromString(
      "00001101-0000-1000-8000-00805F9B34FB");

  private BluetoothSocket socket;
  private BluetoothAdapter bluetoothAdapter;

  private InputStream in;
  private OutputStream out;

  public BluetoothConnection(Device device, Mode mode, BluetoothAdapter bluetoothAdapter)
      throws IllegalArgumentException {
    // The base class receives a factory that builds a BureauConnection for each host device it is
    // given.
    super(device, mode, new InternetConnectionFactory() {
      @Override
      public InternetConnection getInternetConnection(Device host) {
        return new BureauConnection(host);
      }
    });
    this.bluetoothAdapter = bluetoothAdapter;
  }

  @Override
  public void onConnect() {

  }

  @Override
  public void onDisconnect() {
    // reconnect only raises the reconnect flag (in Automatic mode), and the base class thread
    // later closes and reopens; the status goes Disconnected at once, so isConnected fails for
    // read and write meanwhile.
    this.reconnect();
    this.stopWorking(true);
    setConnectionStatus(ConnectionStatus.Disconnected);
  }

  @Override
  public synchronized boolean open() throws IllegalArgumentException {
    if (this.bluetoothAdapter != null) {

      // Discovery is cancelled first because an ongoing scan slows down a socket connect.
      if (bluetoothAdapter.isDiscovering())
        bluetoothAdapter.cancelDiscovery();

      if (isConnected()) {
        Logger.Log(LogLevel.Info, "Already connected.");
        return true;
      }

      setConnectionStatus(ConnectionStatus.Connecting);

      try {
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(this.device.getAddress());
        this.socket = bluetoothDevice.createRfcommSocketToServiceRecord(API_UUID);

        // Blocks until the link is up or fails with IOException, which the catch below handles.
        socket.connect();
        in = this.socket.getInputStream();
        out = this.socket.getOutputStream();

        // Stays Initializing until the device sends its first data (see read).
        setConnectionStatus(ConnectionStatus.Initializing);
        return true;
      } catch (IOException e) {
        // On failure the partly opened socket is closed and every handle cleared, so isHandleValid
        // reports false.
        try {
          if (this.socket != null)
            this.socket.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
        this.socket = null;
        this.in = null;
        this.out = null;

        setConnectionStatus(ConnectionStatus.Disconnected);

        Logger.Log(LogLevel.Debug, "Unable to open a connection to " + this.getDevice().getName() + ". Reason: " + e.getMessage());
        return false;
      }
    }
    // Reached only when no adapter was given; the status is not changed.
    return false;
  }

  @Override
  public synchronized boolean close() {
    // Streams are closed whenever they are open, also after the status already went Disconnected
    // (onDisconnect); the fields are nulled either way, and status always ends Disconnected.
    if (isHandleValid())
      try {
        setConnectionStatus(ConnectionStatus.Disconnecting);
        out.close();
        in.close();
        socket.close();

      } catch (Exception e) {
        Logger.Log(LogLevel.Full, "Connection already closed.");
      }

    out = null;
    in = null;
    socket = null;

    setConnectionStatus(ConnectionStatus.Disconnected);
    return true;
  }

  @Override
  public synchronized boolean write(byte[] data) throws IOException {
    if (isConnected()) {
      out.write(data);
      return true;
    }
    else{
      throw new IOException("Connection has been broken");
    }
  }

  @Override
  public synchronized int read(byte[] buffer) throws IOException {
      if (isConnected()) {
        // available is checked first so read returns -1 instead of blocking when nothing has
        // arrived, and callers poll.
        int bytesAvailable = in.available();
        if (bytesAvailable > 0) {
          if (connectionStatus == ConnectionStatus.Initializing) {
            setConnectionStatus(ConnectionStatus.Connected);
          }
          return in.read(buffer);
        }
      }
      else{
        throw new IOException("Connection has been broken");
      }
      // -1 here means no data yet, not end of stream as in InputStream.read.
      return -1;
  }

  @Override
  protected synchronized boolean isHandleValid() {
    return in!= null && out != null && socket != null;
  }
}
