/*
 * Keeps at most one active connection and routes connect, disconnect and send requests through it.
 * getConnection creates that connection lazily from the device's connection method, using factory
 * methods that subclasses supply. Before that, it fills in the global shared secret if the device
 * has none. connect replaces the active connection when a different device is requested, and
 * disconnect stops and closes it. sendToDevice connects if needed and then retries enqueue up to a
 * fixed number of attempts. connect, disconnect and sendToDevice first ask isHardwareReady for the
 * device's method and return false if it is not ready.
 */
package com.braberix.api;

import java.util.List;
import java.util.Map;

abstract class ConnectionManager {


  /**
   * Fallback secret for devices without their own; the empty string means none is set.
   */
  private String globalSharedSecret = "";

  /**
   * Returns this so the call can be chained.
   */
  ConnectionManager defaultSharedSecret(String sharedSecret) {
    this.globalSharedSecret = sharedSecret;
    return this;
  }

  /**
   * Read once at class initialization; later changes to the setting do not affect it.
   */
  private static final int MAX_ATTEMPTS = HapiManager.Settings.SendToDeviceMaxAttempts;
  /**
   * The single connection kept; null until getConnection creates one, and null again after a
   * successful disconnect.
   */
  Connection activeConnection;

  private HardwareMonitor hardwareMonitor;

  protected Device getDefaultDevice() {
    return this.activeConnection != null? this.activeConnection.device : null;
  }

  public void setSharedSecret(Device device, String sharedSecret) {
    device.setSharedSecret(sharedSecret);
  }

  protected abstract Connection getBluetoothConnection(Device device , Connection.Mode mode);
  protected abstract Connection getHTTPSConnection(Device device, Connection.Mode mode);
  protected Connection getSimulatorConnection(Device device, Connection.Mode mode) {
    return new SimulationConnection(device, mode);
  }

  protected abstract HardwareMonitor getHardwareMonitor();

  public final boolean connect(Device device)
  {
    if (!isHardwareReady(device.getConnectionMethod())) {
      Logger.Log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
      return false;
    }
    Device defaultDevice = getDefaultDevice();

    if (null != defaultDevice){
      // With automatic reconnection on, a request for the device that already holds the active
      // connection returns true at once, without checking its status or opening it.
      if(defaultDevice.getId().equals(device.getId()) && HapiManager.Settings.AutomaticReconnection){
        return  true;
      }else{
        // Only one connection is kept, so switching devices drops the current one first; while it
        // cannot be dropped (a transaction runs) another device is not connected.
        if (!disconnect(defaultDevice) && !defaultDevice.getId().equals(device.getId()))
          return false;
      }
    }

    // After a successful disconnect this creates a new connection for the requested device; if
    // disconnect failed for the same device, the existing connection is reused and opened again.
    Connection connection = getConnection(device);
    if(null == connection) {
      Logger.Log(LogLevel.Info, "Unable to start a connection to device. Unsupported connection method.");
      return false;
    }

    try {
      if(connection.open())
        return true;

      Logger.Log(LogLevel.Info, "Unable to open a connection to " + device.getName());
    } catch (Exception e) {
      Logger.Log(LogLevel.Info, "Unable to open a connection to " + device.getName() + ". Reason " + e.getMessage());
    }
    return false;
  }
  public boolean disconnect(Device device)
  {
    if (!isHardwareReady(device.getConnectionMethod())) {
      Logger.Log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
      return false;
    }
    if (null == this.activeConnection)
      return true;
    // false means work is still running, so the connection is kept and nothing is closed.
    if (!this.activeConnection.stopWorking(false)) {
      Logger.Log(LogLevel.Info, "Unable to disconnect from " + device.getName() + ". A transaction is in progress");
      return false;
    }
    try {
      Logger.Log(LogLevel.Info, "Disconnecting from " + device.getName() + ".");
      // The reconnect flag is cleared before closing so that the background thread does not reopen
      // the link right after.
      this.activeConnection.isReconnecting = false;
      this.activeConnection.close();
    } catch (Exception e) {
      Logger.Log(LogLevel.Info, "Unable to close a connection. Reason: " + e.getMessage());
      return false;
    }

    // Dropped only when close did not throw; on an exception the connection stays active and false
    // is returned.
    this.activeConnection = null;

    return true;

  }

  public final boolean sendToDevice(Device device, Frame.Code command, Map<String, Object> parameters)
  {
    if(!isHardwareReady(device.getConnectionMethod())){
      Logger.Log(LogLevel.Info, "Please check your hardware connection. Please turn on bluetooth");
      return false;
    }

    // Creates the active connection for this device when none exists; otherwise it returns the
    // existing one, possibly for another device.
    Connection connection = getConnection(device);
    if(null == connection){
      Logger.Log(LogLevel.Info, "Unable to send to device. Unsupported connection method.");
      return false;
    }
    // A connected device other than this one keeps its connection. A connection that is not
    // connected goes through connect, which may replace it, so the enqueue loop uses the one connect
    // left active.
    if (connection.connectionStatus == ConnectionStatus.Connected && !connection.device.getId().equals(device.getId()))
      return false;
    if (connection.connectionStatus != ConnectionStatus.Connected) {
      if (!connect(device))
        return false;
      // connect may have replaced the active connection, so the local reference is refreshed.
      connection = this.activeConnection;
    }

    boolean sent = false;
    // Example: with 3 attempts and every enqueue failing, three calls are made with a 300 ms sleep
    // after each, about 900 ms in all.
    for (int i = 0; !sent && i < MAX_ATTEMPTS; i++) {
      sent = connection.enqueue(command, parameters);
      if (!sent) {
        Logger.Log("Unable to send message to card reader. Will attempt again.");
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
          Logger.Log("Exception while sleeping in send " + e.getMessage());
        }
      }
    }
    if (!sent)
      Logger.Log("Unable to send message to card reader.");
    return sent;
  }

  protected final Connection getConnection(Device device)
  {
    // Falls back to the global shared secret when the device has none
    if (Util.isBlank(device.getEncryptedSharedSecret())){
      if (!getGlobalSharedSecret().equals("")){
        device.setSharedSecret(getGlobalSharedSecret());
      }
    }
    // The device is ignored when a connection already exists, and a method without a case, or a
    // factory returning null, leaves activeConnection null, which callers treat as unsupported.
    if (this.activeConnection == null) {
      switch (device.getConnectionMethod()){
        case HTTPS:
          this.activeConnection = getHTTPSConnection(device, getMode());
          break;
        case BLUETOOTH:
          this.activeConnection = getBluetoothConnection(device, getMode());
          break;
        case SIMULATOR:
          this.activeConnection = getSimulatorConnection(device, getMode());
          break;
      }
    }
    return this.activeConnection;
  }

  public abstract List<Device> listDevices(ConnectionMethod connectionMethod);
  public abstract void listDevicesAsync(ConnectionMethod connectionMethod);
  protected abstract boolean isHardwareReady(ConnectionMethod connectionMethod);

  public void startHardwareMonitor(){
    // The monitor is created once and reused on later starts.
    if (this.hardwareMonitor == null){
      this.hardwareMonitor = getHardwareMonitor();
    }
    if (this.hardwareMonitor != null) {
      this.hardwareMonitor.start();
    }
  }
  public void stopHardwareMonitor(){
    if (this.hardwareMonitor != null) {
      this.hardwareMonitor.stop();
    }
  }

  protected Connection.Mode getMode() {
    // Read on each call, so a connection's mode reflects the setting at the moment the connection
    // is created.
    return HapiManager.Settings.AutomaticReconnection ? Connection.Mode.Automatic : Connection.Mode.Manual;
  }


  protected String getGlobalSharedSecret() {
    return globalSharedSecret;
  }
}
