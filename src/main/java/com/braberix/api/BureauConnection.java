/*
 * TLS socket connection to a host device, always in Manual mode, with a watchdog timer that tracks
 * whether an exchange is in progress. open, write and read set the in-communication flag and
 * restart a one-shot Timer that clears the flag when it fires. Failures and close clear the flag
 * at once. isCommunicating reports that flag. isHandleValid checks the socket's own connected and
 * shutdown state, not just whether the fields are null. The device timeout serves as connect
 * timeout, read timeout and timer length.
 */
package com.braberix.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocketFactory;

final class BureauConnection extends InternetConnection {
  private InputStream in;
  private OutputStream out;

  private Socket socket;


  /**
   * Watchdog length in ms; 40 s until open or a timeout setter replaces it.
   */
  private int communicationTimerValue = 40 * 1000;

  private Timer communicationTimer;
  private boolean inCommunication;


  public BureauConnection(Device device) {
    super(device, Connection.Mode.Manual);
  }

  @Override
  public boolean open() {
    // The watchdog follows the device timeout; e.g. a timeout of 30000 gives a 30 s watchdog.
    this.communicationTimerValue = this.getDevice().getTimeout();
    if (device == null)
      throw new IllegalArgumentException("No device found");

    if (isConnected()) {
      Logger.Log(LogLevel.Full, "Already connected.");
      return true;
    }

    try {

      // The watchdog starts before connecting, so a connect that hangs is reported as
      // communicating for at most the timer length.
      setInCommunication(true);

      SSLSocketFactory sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

      // The socket is created unconnected so the read timeout can be set before any network wait.
      this.socket = sslsocketfactory.createSocket();
      this.socket.setSoTimeout(device.getTimeout());

      setConnectionStatus(ConnectionStatus.Connecting);

      // The port is stored as text; a non-numeric value throws NumberFormatException, which is
      // caught below as a failed open.
      InetSocketAddress inetSocketAddress = new InetSocketAddress(device.getAddress(), Integer.parseInt(device.getPort()));

      this.socket.connect(inetSocketAddress, device.getTimeout());
      this.in = this.socket.getInputStream();
      this.out = this.socket.getOutputStream();

      setConnectionStatus(ConnectionStatus.Connected);
      return true;
    } catch (Exception exception) {
      // Any failure, including a handshake error or a timeout, clears the flag and returns false;
      // the status is not reset here.
      setInCommunication(false);
      Logger.Log("Unable to open bureau connection" + exception.getMessage());
    }
    return false;
  }

  @Override
  public boolean close() {
    setInCommunication(false);

    setConnectionStatus(ConnectionStatus.Disconnecting);
    // Checked by handle, since isConnected() is false once the status is Disconnecting.
    if (isHandleValid()) {

      try {
        this.in.close();
        this.out.close();
        this.socket.close();
        // Disconnected is set only when all three closes succeed.
        setConnectionStatus(ConnectionStatus.Disconnected);
        return true;
      } catch (IOException exception) {
        Logger.Log("Unable to close bureau connection" + exception.getMessage());
        setInCommunication(false);
        return false;
      }
    }
    // Reached when the handle was already invalid: the fields are cleared and false is returned,
    // leaving the status at Disconnecting.
    this.in = null;
    this.out = null;
    this.socket = null;
    return false;
  }

  @Override
  public boolean write(byte[] data) {
    setInCommunication(true);

    if (isConnected()) {
      try {
        // Flushes anything still pending before writing; the new data itself is not flushed here.
        this.out.flush();
        this.out.write(data);
        return true;
      } catch (IOException exception) {
        setInCommunication(false);
        Logger.Log("Unable to write to bureau connection" + exception.getMessage());
      }
    }
    return false;
  }

  @Override
  public int read(byte[] buffer) {
    setInCommunication(true);
    int amountReadBytes = 0;
    if (isConnected()) {
      try {
        // Blocks up to the socket read timeout; a timeout raises SocketTimeoutException, an
        // IOException, so the result stays 0 and the flag clears.
        amountReadBytes = this.in.read(buffer);
      } catch (IOException e) {
        Logger.Log("Unable to read in bureau connection" + e.getMessage());
        setInCommunication(false);
      }
    }
    // 0 means nothing was read (not connected or failed); -1 passes through when the peer closed
    // the stream.
    return amountReadBytes;
  }

  @Override
  protected boolean isHandleValid() {
    if (socket == null)
      return false;
    else return this.socket.isConnected() && !this.socket.isInputShutdown() && !this.socket.isOutputShutdown();
  }

  @Override
  public void onConnect() {

  }

  @Override
  public void onDisconnect() {

  }

  @Override
  public void setReadTimeout(int timeout) {
    // A socket has one SO_TIMEOUT, so this sets both it and the watchdog length; before open there
    // is no socket and the call has no effect.
    if (this.socket != null) {
      try {
        this.communicationTimerValue = timeout;
        this.socket.setSoTimeout(timeout);
      } catch (SocketException ignored) {
        Logger.Log(LogLevel.Debug, "Unable to set a timeout for the internet connection");
      }
    }
  }

  @Override
  public void setWriteTimeout(int timeout) {
    if (this.socket != null) {
      try {
        // Same effect as setReadTimeout.
        this.communicationTimerValue = timeout;
        this.socket.setSoTimeout(timeout);
      } catch (SocketException ignored) {
        Logger.Log(LogLevel.Debug, "Unable to set a timeout for the internet connection");
      }
    }
  }

  @Override
  public boolean isCommunicating() {
    return inCommunication;
  }

  /**
   * Synchronized so that cancelling and rescheduling from different threads cannot leave two
   * timers armed.
   */
  private synchronized void setInCommunication(boolean status) {
    this.inCommunication = status;

    // Each call cancels the earlier timer, so the watchdog measures from the latest activity; e.g.
    // reads every 10 s with a 40 s timer keep the flag true.
    if (communicationTimer != null)
      communicationTimer.cancel();

    if (this.inCommunication) {
      Logger.Log(LogLevel.Debug, "Bureau timer started");
      communicationTimer = new Timer("Bureau communication timer");

      communicationTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          Logger.Log(LogLevel.Full, "Bureau connection timed out.");
          // Only clears the flag; the socket itself is left open.
          inCommunication = false;
        }
      }, this.communicationTimerValue);
    }
  }
}
