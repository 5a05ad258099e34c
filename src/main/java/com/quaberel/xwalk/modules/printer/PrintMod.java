/*
 * Connects JavaScript callers to Bluetooth and USB printers: it selects a printer, lists nearby
 * devices, queries status and prints through a Printer driver from Printer.obtainPrinterClass.
 * Selection checks the USB device list first, then bonded Bluetooth devices, and finally runs a
 * discovery whose broadcasts arrive in mListReceiver. Results go back through sendSuccess and
 * sendFail, whose overrides unregister every receiver and cancel the shared mTimeout runnable. An
 * init overload must run before the other calls, because it sets mContext and creates the USB
 * helper. The start and mReceiver path prints separately, by handing text to a PrintText thread.
 */
package com.quaberel.xwalk.modules.printer;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quaberel.xwalk.modules.JavascriptService;
import com.quaberel.xwalk.modules.utils.RunnableString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;


public class PrintMod extends JavascriptService {

  /* flags */
  private boolean processed = false;
  /**
   * Stays true while the pairing dialog is open. It stops mReceiver's discovery-finished branch
   * from opening the dialog again. A completed bond or the Cancel button clears it.
   */
  protected boolean pairingActivityOn = false;

  /* members */
  private String mToPrint;
  private String printerCode;
  /**
   * Driver class passed to Printer.obtainPrinterClass. Only the Class overload of init sets it,
   * and only with a non-null value. It is cleared whenever a device is picked by the known-printer
   * name test.
   */
  private Class<? extends Printer> selectedPrinterClass;

  /**
   * Bond state of selectedPrinter, taken when a status or Bluetooth print job starts. mTimeout
   * compares against it to tell whether a bond formed during the job.
   */
  private boolean bondedOnStart = false;
  private BluetoothDevice selectedPrinter = null;
  /**
   * Non-null only for a discovery started by selectPrinter. "_DEFAULT_" means any known printer.
   * While it is set, a finished discovery fails with E001 instead of returning the list.
   */
  private String wantedDevice = null;

  /**
   * Names collected during discovery. Because this is a set, repeated found or name-changed
   * broadcasts add a name once. resetAll clears it, while fetchDeviceList replaces usbDeviceList
   * as a whole.
   */
  public Set<String> deviceList = new HashSet<String>();
  public Set<String> usbDeviceList = new HashSet<String>();

  /**
   * True on API level 13 and above. When false, usb stays null and every USB branch below is
   * skipped, because each one checks this flag first.
   */
  private boolean usbAvailable = Build.VERSION.SDK_INT > 12;

  private UsbPrintMod usb = null;


  /* timeout */
  private Handler mTimeoutHandler = new Handler();
  /**
   * During a search, the timeout ends the job with the names gathered so far, USB names first.
   * With nothing gathered it falls through to the failure path. For example, two Bluetooth names
   * and no USB devices give sendSuccess of those two names.
   */
  private Runnable mTimeout = new Runnable(){
    public void run() {
      Log.e("MO", "BEFORE TIMEOUT");
      if (searching) {
        List<String> result = new LinkedList<String>();
        if (usbAvailable && usbDeviceList.size()>0) {
          result.addAll(usbDeviceList);
        }
        if (deviceList.size()>0) {
          result.addAll(deviceList);
        }
        if (result.size()>0) {
          sendSuccess(result);
          return;
        }

      }

      // Cleared before the bond check, so a rescheduled run never takes the partial-list path
      // again.
      searching = false;

      if (selectedPrinter!=null) {
        Log.d("MO", "TIMEOUT: Printer State = "+selectedPrinter.getBondState());
      } else  {
        Log.d("MO", "TIMEOUT: Printer state unknown");
      }

      // A pairing still in progress, or a bond that formed after the job started, earns another
      // 30 seconds, so that the pairing dialog does not end the job. A formed bond earns them once.
      if (selectedPrinter!=null && (selectedPrinter.getBondState() == BluetoothDevice.BOND_BONDING
        || (!bondedOnStart && selectedPrinter.getBondState() == BluetoothDevice.BOND_BONDED))) {
        // Recording the bond here is what limits a formed bond to one extension. On the next run
        // bondedOnStart is true, so a still-bonded device falls through to E999.
        bondedOnStart = isBonded();

        rescheduleTimeout(30*1000);
        return;
      }

      Log.e("MO", "PRINTER BLUETOOTH TIMEOUT!");
      stopListening();
      // jsCallback is null after resetAll or an init without a callback. The failure reply is then
      // skipped, although stopListening has already run.
      if (jsCallback != null) {
        sendFail("E999", "timeout");
      }
    }
  };

  private boolean searching = false;


  /* constructor */
  public PrintMod(BluetoothAdapter adapter) {
    defaultAdapter = adapter;
  }

  /**
   * Builds a new list of four fixed driver names on each call, so the caller may modify it.
   */
  public static List<String> getDrivers() {
    List<String> result = new ArrayList<>();
    result.add("GenericDriver");
    result.add("POS58mm");
    result.add("BixolonSPPR200II");
    result.add("ZebraRW420");
    Log.e("MO", result.toString());
    return result;
  }


  /**
   * stopListening runs before mContext is nulled, because it needs the context to unregister.
   * selectedPrinter, selectedPrinterClass, usb and usbDeviceList are kept, so a selection survives
   * a new init.
   */
  private void resetAll() {
    stopListening();
    mContext = null;
    mToPrint = null;
    printerCode = null;
    jsCallback = null;
    wantedDevice = null;
    searching = false;
    deviceList.clear();
  }

  public void clean() {
    stopListening();
  }

  /**
   * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered. This
   * runs after every reply, whichever receivers are active, so each call is caught separately.
   * Discovery is cancelled even when mContext is null.
   */
  private void stopListening() {
    Log.d("MO", "stopListening!");
    if (mContext != null) {
      try {
        mContext.unregisterReceiver(mListReceiver);
      } catch (IllegalArgumentException e) {}
      try {
        mContext.unregisterReceiver(mReceiver);
      } catch (IllegalArgumentException e) {}
      try {
        mContext.unregisterReceiver(mEnableForPrintReceiver);
      } catch (IllegalArgumentException e) {}
    }
    if (defaultAdapter.isDiscovering()) {
      defaultAdapter.cancelDiscovery();
    }
  }

  /**
   * A null class keeps the earlier driver choice. The USB helper is created once, with the first
   * context seen, and later inits reuse it.
   */
  public void init(Context c, String jsCallback, Class selectedPrinterClass) {
    resetAll();
    mContext = c;
    this.jsCallback = jsCallback;
    if (selectedPrinterClass != null) this.selectedPrinterClass = selectedPrinterClass;
    if (usb==null && usbAvailable) {
      usb = new UsbPrintMod(mContext);
    }
  }
  /**
   * Feeds the mReceiver flow: mToPrint and printerCode are handed to PrintText. jsCallback stays
   * null from resetAll.
   */
  public void init(Context c, String toPrint, String printerCode) {
    resetAll();
    mContext = c;
    mToPrint = toPrint;
    this.printerCode = printerCode;
    if (usb==null && usbAvailable) {
      usb = new UsbPrintMod(mContext);
    }

  }
  @Override
  public void init(Context c, String jsCallback) {
    // The cast picks the Class overload; a bare null would match both the String and Class
    // three-argument overloads.
    init(c, jsCallback, (Class) null);
  }
  public void init(Context c){
    init(c, null);
  }

  public Context getContext() {
    return mContext;
  }

  /**
   * Returns null when nothing is selected or the name is empty. A USB selection is not reported
   * here, since selecting over USB sets selectedPrinter to null.
   */
  public String getSelectedPrinter() {
    if (selectedPrinter == null) return null;
    String name = selectedPrinter.getName();
    if (name == null || name.length() == 0) return null;
    return name;
  }
  /**
   * Builds a driver instance only to report its simple class name.
   */
  public String getSelectedDriver() {
    String name = getSelectedPrinter();
    if (name == null) return null;
    Printer driver = Printer.obtainPrinterClass(name, selectedPrinterClass, defaultAdapter);
    return driver == null ? null : driver.getClass().getSimpleName();
  }

  /**
   * Order: an already selected matching name replies at once; then the USB list; then bonded
   * Bluetooth devices; then discovery. A null deviceName means the first bonded device whose name
   * Printer.isKnownPrinter accepts.
   */
  public void selectPrinter(String deviceName, long timeout) {
    if (selectedPrinter != null && deviceName != null && deviceName.equals(selectedPrinter.getName())) {
      sendSuccess();
      return;
    }

    if (usbAvailable ) {
      usb.reinit();
      usbDeviceList = usb.fetchDeviceList();
      Log.d("MO", "Looking for: "+deviceName);
      if (usbDeviceList.contains(deviceName)) {
        Log.d("MO", "USB HAS DEVICE!");
        usb.selectPrinter(deviceName, new RunnableString() {
          @Override
          public void run() {
            if (result != null && result.equals("OK")) {
              // Clearing the Bluetooth selection makes print take its USB branch, which requires
              // selectedPrinter to be null.
              selectedPrinter = null; //used for BT
              sendSuccess();
            } else {
              if (result == null) result = "UNKNOWN_ERROR";
              sendFail("E501", result);
            }
          }
        });
        return;
      } else {
        Log.d("MO", "Not found in USB.");
      }
    }

    // The timeout is armed only after the USB check, so a USB selection never schedules mTimeout.
    if (timeout > 0) {
      mTimeoutHandler.postDelayed(mTimeout, timeout);
    }

    BluetoothDevice device = null;
    if (!defaultAdapter.isEnabled()) defaultAdapter.enable();
    if (defaultAdapter.isDiscovering()) defaultAdapter.cancelDiscovery();
    Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
    if (pairedDevices.size() > 0) {
      for (BluetoothDevice iterator : pairedDevices) {

        if ((deviceName!=null && deviceName.equals(iterator.getName()))
          ||
            (deviceName==null && Printer.isKnownPrinter(iterator.getName()))
          ) {
          // A device found by the known-name test gets no stored driver class, so an earlier class
          // choice is not applied to it.
          if (deviceName == null) selectedPrinterClass = null;
          device = iterator;
          break;
        }
      }
    }

    // With no bonded match, the reply comes later from mListReceiver or from mTimeout.
    if (device == null) {
      selectPrinterSeek(deviceName);
    } else {
      this.selectedPrinter = device;
      sendSuccess();
    }

  }

  /**
   * Single-use waiter: on the first state change with the adapter enabled, it unregisters itself
   * and then runs onFinish. Other state changes leave it registered.
   */
  private class BTBroadcastReceiver extends BroadcastReceiver {
    public Runnable onFinish;
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        if (defaultAdapter.isEnabled()) {
          finish();
          if (onFinish != null) {
            onFinish.run();
          }
        }
      } else {
        Log.e("MO", "BT Action not handled: "+action);
      }
    }
    public void finish() {
      mContext.unregisterReceiver(this);
    }
  }

  private final BTBroadcastReceiver mEnableForPrintReceiver = new BTBroadcastReceiver();



  /**
   * Runs the task at once when the adapter is on. Otherwise it blocks the caller, polling every
   * 500 ms while the adapter turns off, then enables it and defers the task to
   * mEnableForPrintReceiver. Only one task can wait, because the receiver's onFinish is
   * overwritten.
   */
  private void runOnBTEnable(Runnable onFinish) {
    Log.d("MO", "BT: waiting for BT enable");
    if (defaultAdapter.isEnabled() && defaultAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF) {
      onFinish.run();
    } else {
      while (defaultAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
        Log.i("MO", "State is turning off...");
        try {
          Thread.sleep(500L);
        } catch (Exception e) {
          //NOP
        }
      }
      defaultAdapter.enable();
      Log.d("MO", "BT: triggering enable... ");
      mEnableForPrintReceiver.onFinish = onFinish;
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

      this.mContext.registerReceiver(mEnableForPrintReceiver, filter);
    }
  }

  /**
   * Needs a Bluetooth selection; after a USB selection selectedPrinter is null and this fails with
   * E0. The driver's status list is sent unchanged.
   */
  public void getStatus(long timeout) {
    if (selectedPrinter == null) {
      sendFail("E0", "Printer not selected!");
      return;
    }
    bondedOnStart = isBonded();
    if (timeout > 0) {
      mTimeoutHandler.postDelayed(mTimeout, timeout);
    }
    runOnBTEnable(new Runnable() {
      @Override
      public void run() {
        Printer driver = Printer.obtainPrinterClass(selectedPrinter.getName(), selectedPrinterClass, defaultAdapter);
        if (driver == null) {
          sendFail("E1", "Cannot get printer class, not set!");
        } else {
          List<String> res = driver.getStatus(selectedPrinter);
          sendSuccess(res);
        }
      }
    });
  }

  public boolean isBonded() {
    if (selectedPrinter == null) return false;

    return selectedPrinter.getBondState() == BluetoothDevice.BOND_BONDED;
  }




  /**
   * Takes the USB branch when no Bluetooth device is selected but the USB helper has a printer;
   * otherwise it takes the Bluetooth branch.
   */
  public void print(final String text, long timeout, final boolean doCheck, final Map<String, Object> params) {
    if (selectedPrinter != null) {
      Log.d("MO", "Printing to: "+selectedPrinter);
    } else if (usbAvailable && usb.getSelectedPrinter() != null) {
      Log.d("MO", "Printing to: "+usb.getSelectedPrinter());
    } else {
      Log.d("MO", "Selected printer is null");
    }
    if (selectedPrinter == null && (!usbAvailable || usb.getSelectedPrinter()==null)) {
      sendFail("E0", "Printer not selected!");
      return;
    }
    if (timeout > 0) {
      mTimeoutHandler.postDelayed(mTimeout, timeout);
    }


    Log.d("MO", ".selectedPrinterClass: "+selectedPrinterClass);
    Log.d("MO", ".defaultAdapter: "+defaultAdapter);



    if (usbAvailable && selectedPrinter==null && usb.getSelectedPrinter() != null) {
      Log.d("MO", "USB Printer selected!");
      Log.d("MO", "selectedPrinterClass: "+selectedPrinterClass);
      Log.d("MO", "defaultAdapter: "+defaultAdapter);


      // No device name is passed here, only the stored driver class and adapter.
      Printer usbprinter = Printer.obtainPrinterClass(null, selectedPrinterClass, defaultAdapter);
      if (usbprinter == null) {
        sendFail("E1", "Cannot get printer class, not set!");
        return;
      }
      String printData = usbprinter.parse(text, params);
      Log.d("MO", "usbprinter.getEncoding: "+usbprinter.getTextEncoding());
      // The USB outcome is always sent as success, with a one-element list. For example, a null
      // result becomes ["UNKNOWN_PRINT_ERROR"].
      usb.print(printData,usbprinter.getTextEncoding(), new RunnableString() {
        @Override
        public void run() {
          String res = (result == null ? "UNKNOWN_PRINT_ERROR" : result);
          List<String> arr = new LinkedList<String>();
          arr.add(res);
          sendSuccess(arr);
        }
      }, params);
    } else {

      runOnBTEnable(new Runnable() {
        @Override
        public void run() {
          // Captured after Bluetooth is on, so waiting for the adapter does not count toward a new
          // bond.
          bondedOnStart = isBonded();
          Printer driver = Printer.obtainPrinterClass(selectedPrinter.getName(), selectedPrinterClass, defaultAdapter);
          if (driver == null) {
            sendFail("E1", "Cannot get printer class, not set!");
          } else {
            // Exactly ["DONE"] is success. Any other non-empty list fails with E5 and its first
            // entry, so ["DONE","x"] gives E5 "DONE". A null or empty list gives E0 "UNKNOWN".
            List<String> res = driver.print(selectedPrinter, text, doCheck, PrintMod.this, params);
            if (res != null && res.size() == 1 && res.contains("DONE")) {
              sendSuccess(res);
            } else if (res != null && res.size() > 0) {
              Log.d("MO", String.valueOf(res.size()));
              Log.d("MO", String.valueOf(res));
              sendFail("E5", res.get(0));
            } else {
              sendFail("E0", "UNKNOWN");
            }
          }
        }
      });
    }

  }

  /**
   * Both reply overrides stop listening and remove the pending timeout, so a late mTimeout cannot
   * report after the job has ended.
   */
  @Override
  protected void sendFail(final String errCode, final String errMessage) {
    stopListening();
    if (mTimeoutHandler != null) {
      mTimeoutHandler.removeCallbacks(mTimeout);
    }
    super.sendFail(errCode, errMessage);
  }
  @Override
  protected void sendSuccess(final Collection collection) {
    stopListening();
    if (mTimeoutHandler != null) {
      mTimeoutHandler.removeCallbacks(mTimeout);
    }
    super.sendSuccess(collection);
  }

  /**
   * Replaces any pending timeout with one that fires after millis.
   */
  protected void rescheduleTimeout(int millis) {
    mTimeoutHandler.removeCallbacks(mTimeout);
    mTimeoutHandler.postDelayed(mTimeout, millis);
  }

  /*
   * select printer
   */
  private void selectPrinterSeek(String devName) {
    // A null name becomes the "_DEFAULT_" marker, which mListReceiver matches against any known
    // printer name.
    if (devName == null) {
      wantedDevice = "_DEFAULT_";
    } else {
      wantedDevice = devName;
    }
    getDeviceList();
  }

  /*
   * get devices iz bt
   */
  public void getDeviceList() {
    // Arms no timeout of its own; only one set earlier by a caller can end the search.
    getDeviceList(-1);
  }
  /**
   * Blocks the caller for at least 500 ms plus the time the adapter takes to turn off. searching
   * makes mTimeout return a partial list.
   */
  public void getDeviceList(long timeoutMs) {
    Log.d("MO", "BT: getDeviceList");
    if (timeoutMs > 0) {
      mTimeoutHandler.postDelayed(mTimeout, timeoutMs);
      Log.d("MO", "BT: setting timeout = "+timeoutMs);
    }
    if (usbAvailable) {
      usbDeviceList = usb.fetchDeviceList();
    }
    searching = true;
    final BluetoothAdapter adapter = defaultAdapter;
    Log.d("MO", "BT: got default Adapter");
    try {
      // The adapter is switched off and, through runOnBTEnable, back on before discovery. Errors
      // from disable are ignored.
      adapter.disable();
    } catch (Exception e) {
      //NOP
    }
    Log.d("MO", "BT: default Adapter disabled");
    try {
      Thread.sleep(500L);
    } catch (InterruptedException e) {
      //NOP
    }
    while (adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
      Log.i("MO", "BT: State is turning off...");
      try {
        Thread.sleep(500L);
      } catch (Exception e) {
        //NOP
      }
    }

    Log.d("MO", "BT: running on BT enable");
    runOnBTEnable(new Runnable() {
      @Override
      public void run() {
        if (adapter.isDiscovering()) {
          Log.d("MO", "BT: cancelDiscovery");
          adapter.cancelDiscovery();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        Log.d("MO", "BT: registriram Lisener");
        // Registering before startDiscovery keeps the first found broadcasts from being missed.
        mContext.registerReceiver(mListReceiver, filter);
        adapter.startDiscovery();
        Log.d("MO", "BT: startDiscovery");
      }
    });
  }

  private final BroadcastReceiver mListReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
      Log.d("MO", "onRecive:");
      Log.d("MO","ACTION: "+action);
      Log.d("MO", "Device found: "+((device != null && device.getName() != null) ? device.getName() : "-no name-")+" "+((device != null && device.getAddress() != null) ? device.getAddress() : "-no address-"));
      Log.d("MO", "getBluetoothClass: "+((device != null && device.getBluetoothClass().toString() != null) ? device.getBluetoothClass().toString() : "-no class-"));
      if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
        Log.d("MO", "ACTION_FOUND: "+action);
        Log.d("MO", "Device found: "+device.getName()+" "+device.getAddress());
        Log.d("MO", "getBluetoothClass: "+ device.getBluetoothClass().toString());
        Log.d("MO", "rssi: "+ intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
        String deviceClass = device.getBluetoothClass().toString().toLowerCase();
        // Only devices whose lowercased class string equals one of these four values are
        // considered; all others are ignored, even on name-changed broadcasts.
        if (deviceClass.equals("40680") || deviceClass.equals("680") || deviceClass.equals("1f1f") || deviceClass.equals("1f00")) {

          String devName = device.getName();
          String devAddr = device.getAddress();

          // A nameless device with this class gets a placeholder name, which can then match
          // wantedDevice or the known-printer test.
          if (deviceClass.equals("1f1f") && devName == null) {
            devName = "POS_PRINTER";
          }
          if ((devName != null && devAddr != null && devAddr.trim().equals(devName.trim()))) {
            // a name equal to the address is not treated as a device name
            devName = null;
          }

          Log.i("MO", "Adding " + device.getName() + " to device list...");
          // A match does not stop processing: the name is still added to deviceList, and
          // sendSuccess has already unregistered this receiver. With "_DEFAULT_", unknown names
          // are only collected.
          if (devName != null) {
            if (wantedDevice != null && wantedDevice.equals("_DEFAULT_")) {
              if (Printer.isKnownPrinter(devName)) {
                selectedPrinterClass = null;
                selectedPrinter = device;
                sendSuccess();
              }
            } else if (devName.equals(wantedDevice)) {
              selectedPrinter = device;
              sendSuccess();
            }
            Log.i("MO","Added.");
            deviceList.add(devName);
          }
        }
      } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        // Restarts discovery once the adapter is on and idle.
        BluetoothAdapter adapter = defaultAdapter;
        if (adapter.isEnabled() && !adapter.isDiscovering()) {
          adapter.startDiscovery();
        }
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        Log.d("MO", "Scan finished");
        if (wantedDevice != null) {
          sendFail("E001", "Device not found...");
          return;
        }
        // Bluetooth names come first here, while mTimeout puts USB names first. For example, {A,B}
        // and {U} give [A,B,U], with order inside each set as the HashSet yields it.
        List<String> result = new LinkedList<String>();
        result.addAll(deviceList);
        if (usbAvailable && usbDeviceList.size()>0) {
          result.addAll(usbDeviceList);
        }
        sendSuccess(result);
      } else {
        Log.e("MO", "BT Action not handled: "+action);
      }
    }
  };


  /**
   * Older flow: a found device that is already bonded prints at once. A completed bond prints if
   * there is text. A finished discovery with nothing printed and no dialog open asks the user to
   * pair.
   */
  @Deprecated
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Set<BluetoothDevice> pairedDevices;

      pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
      BluetoothDevice device = intent.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        Log.d("QuaberelMO", "Device found: "+device.getName());

        // print(device) sets processed to false, and the next line sets it true. The later
        // discovery-finished broadcast then skips the pairing dialog.
        if (pairedDevices.contains(device)) {
          print(device);
          processed = true;
        }

      } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
        Log.d("QuaberelMO", "Bond state changed: "+device.getName());
        int extra = intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE);
        Log.d("QuaberelMO", "Current Bond State : " + extra);

        if (extra == BluetoothDevice.BOND_BONDED) {
          pairingActivityOn = false;
          // mToPrint is set only by the three-argument init; the other init overloads leave it
          // null, which counts as nothing to print.
          if (mToPrint != null && mToPrint.length() > 0) {
            print(device);
          } else {
            Log.d("QuaberelMO", "Device is ready ..nothing to print atm");
          }
        }

      } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        try {
          // Sleeps two seconds inside onReceive, which runs on the main thread for a receiver
          // registered without a handler.
          Thread.sleep(2000);
        } catch (InterruptedException e) {
          Log.e("MO", "Error in thread sleep. (BT printing)");
          e.printStackTrace();
        }

        if (isBluetoothOn()) {
          if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
          }
        } else {
          resetToDefaults();
        }
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        if (!processed && !pairingActivityOn) {
          getBluetoothDevicesList();
        }
      }
    }

    // Unregisters first so that a later found or bond broadcast cannot start a second print
    // thread.
    private void print(BluetoothDevice device) {
      mContext.unregisterReceiver(mReceiver);
      Log.d("QuaberelMO", "Starting print mod");
      PrintText printThread = new PrintText(device, PrintMod.this.mToPrint, PrintMod.this.mPrintStatusReceiver, BluetoothAdapter.getDefaultAdapter(), PrintMod.this.printerCode);
      printThread.start();
      processed = false;
    }

    private boolean isBluetoothOn() {
      Log.d("QuaberelMO", "Is bluetooth on?");
      if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
        Log.d("QuaberelMO", "Yes it is!");
        return true;
      } else {
        Log.d("QuaberelMO", "Nope!");
        return false;
      }
    }

    // Only turns the adapter back on; no fields are reset.
    private void resetToDefaults() {
      Log.d("QuaberelMO", "Reseting vars to initial state");
      BluetoothAdapter.getDefaultAdapter().enable();
    }
  };

  @Deprecated
  public void start(){
    // mContext must come from init first, and mToPrint must be set for the bond-completed branch
    // to print.
    processed = false;
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

    mContext.registerReceiver(mReceiver, filter);

    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
      BluetoothAdapter.getDefaultAdapter().enable();
    }

    if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
      BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }
  }
  @Deprecated
  public void unregisterBR(){
    /** Unregister recievers **/
    mContext.unregisterReceiver(mReceiver);
  }

  /**
   * Otvara android bluetooth postavke.
   */
  @Deprecated
  public void showDefaultPinInputActivity(){
    Intent intent = new Intent();
    intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
    mContext.startActivity(intent);
  }

  @Deprecated
  private void getBluetoothDevicesList()
  {
    // Opening settings with OK leaves pairingActivityOn true, so later discovery-finished
    // broadcasts do not reopen the dialog until a bond completes.
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

    pairingActivityOn = true;
    alertDialogBuilder.setTitle("Nema uparenih printera.");

    alertDialogBuilder.setMessage("Molimo vas da uparite uređaj sa printerom.");

    alertDialogBuilder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int which) {

        showDefaultPinInputActivity();
        dialog.dismiss();
      }
    });

    alertDialogBuilder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int which) {

        pairingActivityOn = false;
        dialog.cancel();
      }
    });

    // Not cancelable, so the user must press a button; the button decides whether the flag is
    // cleared.
    alertDialogBuilder.setCancelable(false);
    alertDialogBuilder.create();
    alertDialogBuilder.show();
  }

  @Deprecated
  private Handler mPrintStatusReceiver = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      Log.d("QuaberelMO","Printer message: " + msg.toString());
    }
  };

  /**
   * Set once by the constructor. The newer flow uses it for every Bluetooth call, while mReceiver
   * calls BluetoothAdapter.getDefaultAdapter directly.
   */
  private final BluetoothAdapter defaultAdapter;
}
