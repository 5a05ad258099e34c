/*
 * Finds USB printers, obtains permission to use them and sends rendered print data, reporting
 * outcomes as strings through RunnableString callbacks. fetchDeviceList builds IDs of the form
 * USB_PRINTER_<productId>. selectPrinter takes such an ID, gathers every attached device with that
 * product ID and requests any missing permissions, which mUsbReceiver then completes
 * asynchronously. print runs selectPrinter again with the remembered ID and, on OK, renders the
 * text with UsbPrinter and bulk-transfers the bytes to the first device that opens. The callback
 * field, the selected device list and the pending-permission counter are shared between
 * selectPrinter and the receiver.
 */
package com.quaberel.xwalk.modules.printer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.quaberel.xwalk.modules.JavascriptService;
import com.quaberel.xwalk.modules.printer.driver.UsbPrinter;
import com.quaberel.xwalk.modules.utils.RunnableString;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UsbPrintMod extends JavascriptService {

    final UsbManager manager;

    private RunnableString response;
    /**
     * Product ID part of the printer ID, without PREFIX; reset to null on every selectPrinter call
     * and set again only when a device matches.
     */
    private String selectedPrinterId = null;
    /**
     * Holds every attached device with the selected product ID, so several printers of one model
     * are kept together; rebuilt on each selectPrinter call.
     */
    private List<UsbDevice> selectedUsbDevices = null;
    static final String PREFIX = "USB_PRINTER_";
    static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Number of permission replies still awaited; the receiver ignores broadcasts while this is
     * zero or below.
     */
    private int requestedPermissionCount;

    public UsbPrintMod(Context mContext){
        this.mContext = mContext;

        manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // The receiver is registered once here, and permission replies arrive there rather than in
        // selectPrinter.
        mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
    }

    public void reinit(){
        // Without a callback, a later permission broadcast only logs an error instead of reporting
        // a result.
        response = null;
    }

    public String getSelectedPrinter() {

        if(selectedPrinterId != null){
            return PREFIX + selectedPrinterId;
        }else{
            return null;
        }

    }

    /**
     * Delivers its result through r: at once as OK when every matching device already has
     * permission, at once as NOT_FOUND when none matches, otherwise later from mUsbReceiver. For
     * example, "USB_PRINTER_1234" parses to 1234, while a non-numeric remainder makes
     * Integer.parseInt throw NumberFormatException.
     */
    public void selectPrinter(String printer, RunnableString r){
        int printerProductId = Integer.parseInt(printer.replace(PREFIX,""));
        response = r;
        selectedPrinterId = null;
        selectedUsbDevices = new LinkedList<UsbDevice>();
        requestedPermissionCount = 0;

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while(deviceIterator.hasNext()){
            UsbDevice usbDevice = deviceIterator.next();

            // Ukoliko postoji vise printera istog modela
            if(usbDevice.getProductId() == printerProductId){
                // Stored without the prefix; getSelectedPrinter adds it back.
                selectedPrinterId = printer.replace(PREFIX, "");
                Log.d("MO", "ADDING DEVICE TO SELECTED: " + usbDevice.getDeviceId());
                selectedUsbDevices.add(usbDevice);
            }

        }
        Log.d("MO", "USB SELECT: " + printerProductId + " = " + printer);

        if(selectedUsbDevices.size()>0) {
            //sad trazimo dozvole za device
            for(UsbDevice usbDevice : selectedUsbDevices) {
                if (!manager.hasPermission(usbDevice)) {
                    requestedPermissionCount++;
                    // Every request uses the same action and request code 0, so replies are
                    // matched to requests only by counting them.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                            mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    manager.requestPermission(usbDevice, mPermissionIntent);
                }
            }

            // No request was needed, so the callback runs synchronously inside selectPrinter.
            if(requestedPermissionCount == 0){
                response.setResult("OK");
                response.run();
            }

        }else {
            response.setResult("NOT_FOUND");
            response.run();
        }
    }

    /**
     * Returns one entry per product ID among attached devices whose first interface has class 7
     * and subclass 1. Because the result is a set, two printers of the same model yield one ID,
     * and selectPrinter later picks up both.
     */
    public Set<String> fetchDeviceList(){
        // This local set shadows the callback field of the same name.
        Set<String> response = new HashSet();

        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while(deviceIterator.hasNext()){
            UsbDevice usbDevice = deviceIterator.next();
            Log.d("MO","---- USB DEVICE FOUND -----");
            Log.d("MO","ID: " + usbDevice.getDeviceId());
            Log.d("MO","Name: " + usbDevice.getDeviceName());
            Log.d("MO","Interface Count: " + usbDevice.getInterfaceCount());
            Log.d("MO","Product Id: " + usbDevice.getProductId());
            Log.d("MO","Vendor Id: " + usbDevice.getVendorId());
            Log.d("MO","hashCode: " + usbDevice.hashCode());

            UsbInterface mUsbInterface = usbDevice.getInterface(0);
            int interfaceClass = mUsbInterface.getInterfaceClass();
            int interfaceSubclass = mUsbInterface.getInterfaceSubclass();

            Log.d("MO","USB class: " + interfaceClass);
            Log.d("MO","USB subclass: " + interfaceSubclass);

            if(interfaceClass == 7 && interfaceSubclass == 1) {
                response.add(PREFIX + usbDevice.getProductId());
            }

        }

        return response;
    }

    /**
     * Selects the printer again, so device list and permissions are refreshed before every print.
     * The print work runs in the selection callback, which may run synchronously or later from the
     * receiver.
     */
    public void print(String finalText, final String encoding, final RunnableString afterComplete, final Map<String, Object> printData){
        Set<UsbDevice> selectedDeviceRedirectedList = new HashSet<UsbDevice>();
        Log.d("MO", "encoding: " + encoding);
        selectPrinter(selectedPrinterId, new RunnableString() {
            @Override
            public void run() {
                Log.d("AFTER SELECT PRINTER: ", result);
                if(!result.equals("OK")){
                    afterComplete.setResult(result);
                    afterComplete.run();
                    return ;
                }
                UsbDeviceConnection mUsbDeviceConnection = null;
                UsbInterface mUsbInterface = null;
                UsbEndpoint outUsb = null;
                Log.d("MO", "UsbPrintMod finalText finalText: " + finalText);

                UsbPrinter printer = new UsbPrinter();
                printer.setQrCodeSizeAndType(printData);
                try {
                    // An IOException while rendering is only logged, and whatever bytes reached
                    // mBos are still sent.
                    printer.printAll(null, finalText, encoding);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                byte[] dataBytes = printer.mBos.toByteArray();
                // For each device in turn, takes the first OUT endpoint of interface 0 and stops
                // at the first device that opens, so mUsbInterface and outUsb belong to that
                // device.
                for(UsbDevice usbDevice : selectedUsbDevices){

                    mUsbInterface = usbDevice.getInterface(0);
                    outUsb = null;
                    for (int i = 0 ; i < mUsbInterface.getEndpointCount() ; i++) {
                        UsbEndpoint endpoint = mUsbInterface.getEndpoint(i);
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            outUsb = endpoint;
                            break;
                        }
                    }

                    Log.d("MO","Openning connection do device: " + usbDevice.getDeviceId());
                    try {
                        mUsbDeviceConnection = manager.openDevice(usbDevice);
                    }catch(Exception e){

                    }
                    if(mUsbDeviceConnection != null){
                        Log.d("MO","Connection opened!");
                        break;
                    }
                }
                String response = "";
                if(mUsbDeviceConnection != null) {
                    // Claims the interface with force set to true, then sends all bytes in one
                    // bulk transfer with timeout 0. A failed claim or a negative transfer result
                    // gives UNKNOWN_PRINT_ERROR.
                    boolean sent = mUsbDeviceConnection.claimInterface(mUsbInterface, true)
                            && mUsbDeviceConnection.bulkTransfer(outUsb, dataBytes, dataBytes.length, 0) >= 0;

                    mUsbDeviceConnection.close();
                    mUsbDeviceConnection.releaseInterface(mUsbInterface);
                    response = sent ? "DONE" : "UNKNOWN_PRINT_ERROR";
                }else{
                    response = "UNKNOWN_PRINT_ERROR";
                }
                afterComplete.setResult(response);
                afterComplete.run();
            }
        });

    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive when no request is pending are ignored, including late
            // replies after a grant has reset the counter.
            if(requestedPermissionCount<=0){
                return ;
            }
            String action = intent.getAction();
            Log.d("MO","Recieved INTENT action: " + action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver instance, which is the object this refers to inside the
                // anonymous class.
                synchronized (this) {

                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Log.d("MO", "Imam permisije za: " + usbDevice.getDeviceName());
                    requestedPermissionCount--;
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        // The first grant runs the callback, even when other devices are still
                        // waiting; their replies are then ignored. "NO_PERM" is reported only when
                        // the last outstanding request is denied.
                        requestedPermissionCount = 0;
                        if(response != null) {
                            response.setResult("OK");
                            response.run();
                        }
                    } else {
                        Log.d("MO", "permission denied for device " + usbDevice);
                        // A denial reports NO_PERM only when no other request is pending. For
                        // example, with two requests, the first denial leaves the count at 1 and
                        // reports nothing, and the second brings it to 0 and reports NO_PERM.
                        if(response != null && requestedPermissionCount==0) {
                            response.setResult("NO_PERM");
                            response.run();
                        }
                    }

                    // A null callback, for example after reinit, means the reply was consumed
                    // without anyone being notified.
                    if(response == null) {
                        Log.e("MO", "Unexpected USB Print error.");
                    }
                }
            }
        }
    };
}
