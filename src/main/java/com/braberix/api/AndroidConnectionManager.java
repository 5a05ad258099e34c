/*
 * Android-side connection manager: one shared instance that checks Bluetooth readiness, lists
 * paired devices and runs asynchronous discovery, once setupConnectionManager has stored a Context
 * and the default Bluetooth adapter. listDevicesAsync registers the broadcast receiver built in
 * setup and starts discovery. The receiver collects unbonded devices as they are found. When
 * discovery finishes, it adds the paired devices, hands the combined list to the EventHandler and
 * unregisters itself. setupConnectionManager must run before any other call, since the Context,
 * adapter and receiver are null until then.
 */
package com.braberix.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

final class AndroidConnectionManager extends ConnectionManager {
  private BluetoothAdapter bluetoothAdapter;
  private BroadcastReceiver broadcastReceiver;
  private Context context;
  /**
   * Minimum gap in milliseconds between two requests to enable Bluetooth, so repeated readiness
   * checks while the radio is off do not stack up enable prompts.
   */
  private final long timeBetweenAttempts = 5000;
  /**
   * Time of the last enable request; it starts at 0, so the first check with Bluetooth off always
   * prompts.
   */
  private long lastEnableBluetooth;

  /**
   * Devices gathered during one discovery run; replaced by a fresh list after each run's result is
   * handed out.
   */
  private List<Device> foundDevices;

  private AndroidConnectionManager() {
  }

  public static AndroidConnectionManager getInstance() {
    return INSTANCE;
  }

  /**
   * Created at class load; getInstance returns it, but it stays unusable until
   * setupConnectionManager is called.
   */
  private static AndroidConnectionManager INSTANCE = new AndroidConnectionManager();

  public void setupConnectionManager(Context context) {
    this.context = context;
    this.foundDevices = new ArrayList<>();
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    // isHardwareReady may also launch the system enable request, and it throws
    // UnsupportedOperationException when the device has no adapter.
    if (!isHardwareReady(ConnectionMethod.BLUETOOTH))
      Logger.Log(LogLevel.Info, "Please turn on bluetooth");

    broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
          BluetoothDevice device =
              intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

          if (device == null) return;
          Logger.Log("Found device: " + device.getName() + ", Address: " + device.getAddress());
          // Bonded devices are left out here because the finish step appends the paired list, so
          // they would otherwise appear twice.
          if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            foundDevices.add(new Device(device.getName(), device.getAddress(), "", ConnectionMethod.BLUETOOTH));
          }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
          Logger.Log("Discovery finished");
          foundDevices.addAll(listDevices(ConnectionMethod.BLUETOOTH));
          EventHandler.getInstance().deviceDiscoveryFinished(foundDevices);
          // A new list is made so the next run starts empty; the list just passed to the
          // EventHandler is not cleared.
          foundDevices = new ArrayList<>();

          // Unregistering ends this discovery session, and listDevicesAsync registers again next
          // time; the catch covers a receiver already unregistered after a state change.
          try{
            context.unregisterReceiver(broadcastReceiver);
          }catch (IllegalArgumentException e){
            // receiver was not registered
          }

        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals((action))) {
          // Bluetooth turning off ends the session without a finished event, so the receiver
          // unregisters itself and no device list is delivered.
          if (BluetoothAdapter.STATE_TURNING_OFF == bluetoothAdapter.getState() || BluetoothAdapter.STATE_OFF == bluetoothAdapter.getState()) {
            Logger.Log("Discovery failed");
            try{
              context.unregisterReceiver(broadcastReceiver);
            }catch (IllegalArgumentException e){
              // receiver was not registered
            }
          }
        }
      }
    };
  }

  @Override
  protected BluetoothConnection getBluetoothConnection(Device device, Connection.Mode mode) {
    return new BluetoothConnection(device, mode, bluetoothAdapter);
  }

  @Override
  public List<Device> listDevices(ConnectionMethod connectionMethod) {
    // Returns an empty list when Bluetooth is off (after possibly prompting to enable it) and for
    // any method other than BLUETOOTH, including SIMULATOR.
    if (!isHardwareReady(connectionMethod)) {
      return new ArrayList<>();
    }
    if (connectionMethod == ConnectionMethod.BLUETOOTH) {
      return DeviceSearcher.getPairedDevices(bluetoothAdapter);
    }
    return new ArrayList<>();
  }

  @Override
  protected HardwareMonitor getHardwareMonitor() {
    AndroidHardwareMonitor hardwareMonitor = AndroidHardwareMonitor.getInstance();
    // Setup runs on every call, passing this manager and the stored Context.
    hardwareMonitor.setup(this, context);
    return hardwareMonitor;
  }

  @Override
  public void listDevicesAsync(ConnectionMethod connectionMethod) {
    if (!isHardwareReady(connectionMethod)) {
      return;
    }
    if (connectionMethod == ConnectionMethod.BLUETOOTH) {

      IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      // Registered before discovery starts so that found-device broadcasts from the start of the
      // scan are received.
      context.registerReceiver(broadcastReceiver, filter);

      DeviceSearcher.listBluetoothDevicesAsync(bluetoothAdapter);
    }
  }

  @Override
  protected boolean isHardwareReady(ConnectionMethod connectionMethod) {
    if (connectionMethod == ConnectionMethod.SIMULATOR) {
      return true;
    }
    if (connectionMethod == ConnectionMethod.BLUETOOTH) {
      if (null == bluetoothAdapter) {
        throw new UnsupportedOperationException("Device does not support bluetooth");
      }
      if (!bluetoothAdapter.isEnabled()) {
        // Example: after a request at t=10000 ms, a check at t=15000 returns false silently, while
        // one at t=15001 prompts again.
        if (lastEnableBluetooth + timeBetweenAttempts < System.currentTimeMillis()) {
          Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          // NEW_TASK is needed because the stored Context need not be an Activity.
          enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          this.context.startActivity(enableBtIntent);

          lastEnableBluetooth = System.currentTimeMillis();
        }
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  protected Connection getHTTPSConnection(Device device, Connection.Mode mode) {
    // This manager does not create HTTPS connections, so getConnection leaves the active
    // connection null and callers log an unsupported method.
    return null;
  }
}
