package com.quaberel.xwalk.modules.printer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.webkit.WebView;

import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.modules.JsInterface;
import com.quaberel.xwalk.modules.printer.driver.BixolonSPPR200II;
import com.quaberel.xwalk.modules.printer.driver.GenericDriver;
import com.quaberel.xwalk.modules.printer.driver.POS58mm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.UUID;

import woyou.aidlservice.jiuiv5.WoyouService;

/** Each printing job driven through the page objects, read where the printer receives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintingJobsTest.Rfcomm.class, PrintingJobsTest.UsbLink.class})
public class PrintingJobsTest {
    static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    static final Deque<byte[]> replies = new ArrayDeque<>();
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    static final String OK = "{\"_status\":\"success\",\"data\":[]}", DONE = "{\"_status\":\"success\",\"data\":[\"DONE\"]}";

    /**
     * Channel sockets (the drivers' first choice) record what is written and answer each status query with the next reply.
     * While refuse is set, sockets fail to connect and the next service-record socket fails to be made.
     */
    @Implements(BluetoothDevice.class)
    public static class Rfcomm extends ShadowBluetoothDevice {
        static IOException refuse;
        @Implementation protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException { return socket(); }
        @Implementation protected BluetoothSocket createRfcommSocket(int channel) throws IOException { return socket(); }
        @Implementation protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            IOException e = refuse;
            refuse = null;
            if (e != null) throw e;
            return super.createRfcommSocketToServiceRecord(uuid);
        }

        static BluetoothSocket socket() throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            if (refuse != null) {
                shadowOf(socket).setConnectException(refuse);
                socket.close();
            }
            PipedOutputStream printerReplies = shadowOf(socket).getInputStreamFeeder();
            shadowOf(socket).setOutputStream(new PipedOutputStream() {
                @Override public void write(byte[] b, int off, int len) throws IOException {
                    synchronized (sent) { sent.write(b, off, len); }
                    String query = new String(b, off, len, ISO_8859_1);
                    byte[] reply = query.startsWith("\u0010\u0004") || query.equals("\u001DIb") ? replies.poll() : null;
                    if (reply != null) printerReplies.write(reply);
                }
                @Override public void write(int b) { synchronized (sent) { sent.write(b); } }
                @Override public void flush() {}
                @Override public void close() {}
            });
            return socket;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class UsbLink extends ShadowUsbDeviceConnection {
        static boolean unplugged;
        @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] data, int length, int timeout) {
            if (unplugged) return -1;
            synchronized (sent) { sent.write(data, 0, length); }
            return length;
        }
    }

    Application app;
    WebView web;
    JsInterface system;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent service = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName("woyou.aidlservice.jiuiv5", "WoyouService"), new WoyouService().onBind(service));
        web = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get().getWebView();
        system = (JsInterface) shadowOf(web).getJavascriptInterface("System");
        shadowOf(Looper.getMainLooper()).idle();
        sent.reset();
        replies.clear();
        Rfcomm.refuse = null;
        UsbLink.unplugged = false;
    }

    @Test
    public void bluetoothPrinters() throws Exception {
        BluetoothDevice a = device("00:11:22:33:44:55", "PrinterA", 0x680);
        shadowOf(a).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(a));

        BluetoothDevice nameless = device("00:11:22:33:44:88", null, 0x1f1f);
        system.getPrinterList("list", 5000);
        discover(a, device("00:11:22:33:44:66", "PrinterB", 0x1f00), device("00:11:22:33:44:77", "Phone", 0x5a020c), nameless);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        String list = reply("list");
        assertTrue(list, list.contains("\"PrinterA\"") && list.contains("\"PrinterB\"") && list.contains("\"POS_PRINTER\"") && !list.contains("Phone"));

        // the nameless printer is selected by its listed name; selecting another printer then replaces it
        system.selectPrinter("pos", "POS_PRINTER");
        discover(nameless);
        assertEquals(OK, reply("pos"));
        system.selectPrinter("sel", "PrinterA");
        assertEquals(OK, reply("sel"));
        assertTrue(system.isPrinterPaired());
        assertEquals("PrinterA", system.getSelectedPrinterName());
        assertNull(system.getSelectedPrinterDriver());
        system.printText("nodriver", "x");
        assertTrue(reply("nodriver").contains("\"E1\""));

        assertEquals("[\"GenericDriver\",\"POS58mm\",\"BixolonSPPR200II\",\"ZebraRW420\"]", system.getPrinterDrivers());
        for (String driver : new String[]{"GenericDriver", "POS58mm", "BixolonSPPR200II", "ZebraRW420"}) {
            sent.reset();
            system.selectPrinter("sel" + driver, "PrinterA", driver);
            assertEquals(OK, reply("sel" + driver));
            assertEquals(driver, system.getSelectedPrinterDriver());
            system.printText("print" + driver, "Hello<br>World\nBye");
            assertEquals(DONE, reply("print" + driver));
            String printed = bytes();
            assertTrue(driver + printed, printed.startsWith("\u001Bt\u0012") && printed.contains("\nHello\nWorld\nBye\n\r\n\r\n\u001Bd\u0001"));
        }
        // the printer refuses the first connection and takes the retry
        Rfcomm.refuse = new IOException("Connection refused");
        system.printText("retry", "Again");
        assertEquals(DONE, reply("retry"));

        // cover, offline, paper and battery (GS I b: header 37, id 45, power 30-34, NUL) queries
        String queries = "\u0010\u0004\u0002\u0010\u0004\u0001\u0010\u0004\u0004\u001DIb";
        sent.reset();
        replies.addAll(Arrays.asList(new byte[]{0x16}, new byte[]{0x1A}, new byte[]{0x72}, new byte[]{0x37, 0x45, 0x32, 0}));
        system.checkPrinter("status");
        String status = reply("status");
        for (String s : new String[]{"COVER_OPEN", "OFFLINE", "PAPER_ERROR", "BATTERY_LOW"}) assertTrue(status, status.contains(s));
        assertEquals(queries, bytes());

        sent.reset();
        replies.addAll(Arrays.asList(new byte[]{0x16}, new byte[]{0x12}, new byte[]{0x12}, new byte[]{0x37, 0x45, 0x34, 0}));
        system.printWithCheck("checked", "Not printed");
        assertEquals("{\"_status\":\"fail\",\"_code\":\"E5\",\"_error\":\"COVER_OPEN\"}", reply("checked"));
        assertEquals(queries, bytes());

        sent.reset();
        replies.addAll(Arrays.asList(new byte[]{0x12}, new byte[]{0x12}, new byte[]{0x12}, new byte[]{0x37, 0x45, 0x34, 0}));
        system.printWithCheck("json", "Čaša\n###QRCODE:ABC###\nHvala", 0, "{\"parameters\":{\"before_print_code\":\"1b 40\","
                + "\"encoding_codepage\":\"17\",\"print_feed\":\"3\",\"cut_print_code\":\"1d 56 00\","
                + "\"drawer_kick_out_code\":\"1b 70 00 19 fa\",\"text_encoding\":\"Cp852\",\"qr_size\":\"6\"}}");
        assertEquals(DONE, reply("json"));
        String model = "\u001D(k\u0004\u00001A2\u0000", size = "\u001D(k\u0003\u00001C\u0006", level = "\u001D(k\u0003\u00001E1";
        assertEquals(queries + "\u001B@\u001Bt\u0011\n" + new String("Čaša\n".getBytes("Cp852"), ISO_8859_1)
                + model + size + size + model + size + "\u001D(k\u0006\u00001P0ABC" + level + level + "\u001D(k\u0003\u00001Q0"
                + "Hvala\n\r\n\r\n\u001Bd\u0003\u001DV\u0000\u001Bp\u0000\u0019\u00FA\n", bytes());
    }

    /** A printer that stops answering its status queries: the page hears of the timeout. */
    @Test
    public void hungPrinterTimesOut() throws Exception {
        BluetoothDevice a = device("00:11:22:33:44:55", "PrinterA", 0x680);
        shadowOf(a).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(a));
        system.selectPrinter("sel", "PrinterA", "GenericDriver");
        assertEquals(OK, reply("sel"));
        String timeout = "{\"_status\":\"fail\",\"_code\":\"E999\",\"_error\":\"timeout\"}";

        // a printer bonded before the check gets no extra time
        system.checkPrinter("status", 1000);
        hangs();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(timeout, reply("status"));
        answer("status");

        // a printer bonded during the print gets 30 seconds more, once
        shadowOf(a).setBondState(BluetoothDevice.BOND_NONE);
        system.printWithCheck("print", "x", 1000);
        hangs();
        shadowOf(a).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertEquals(timeout, reply("print"));
        answer("print");
    }

    /** Waits until the printer was sent its first status query, which it leaves unanswered. */
    static void hangs() throws InterruptedException {
        for (int i = 0; i < 100 && !bytes().contains("\u0010\u0004\u0002"); i++) Thread.sleep(30);
        sent.reset();
    }

    /** The printer answers at last; waits for the job's late reply so that it reaches no later job. */
    void answer(String cb) throws Exception {
        replies.addAll(Arrays.asList(new byte[]{0x12}, new byte[]{0x12}, new byte[]{0x37, 0x45, 0x34, 0}));
        shadowOf(BluetoothSocketSingleton.getInstance().getBluetoothSocket()).getInputStreamFeeder().write(0x12);
        for (int i = 0; i < 100 && !reply(cb).contains("success"); i++) Thread.sleep(50);
    }

    /**
     * Each driver's own three-argument print builds its default job; a page job whose size flag is empty prints too;
     * the Bixolon driver's status check sends its four queries.
     */
    @Test
    public void eachBluetoothDriver() throws Exception {
        BluetoothDevice a = device("00:11:22:33:44:55", "PrinterA", 0x680);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(a));
        for (Class<? extends Printer> driver : Arrays.asList(GenericDriver.class, POS58mm.class, BixolonSPPR200II.class)) {
            String name = driver.getSimpleName();
            sent.reset();
            assertEquals(name, Collections.singletonList("DONE"),
                    Printer.obtainPrinterClass(null, driver, BluetoothAdapter.getDefaultAdapter()).print(a, "Hi", false));
            assertTrue(name + bytes(), bytes().startsWith("\u001Bt\u0012") && bytes().contains("\nHi\n\r\n\r\n\u001Bd\u0001"));

            system.selectPrinter("sel" + name, "PrinterA", name);
            assertEquals(OK, reply("sel" + name));
            system.printText("size" + name, "Hi", 0, "{\"parameters\":{\"\":\"\",\"print_feed\":\"1\",\"encoding_codepage\":\"18\",\"text_encoding\":\"Cp852\"}}");
            assertEquals(name, DONE, reply("size" + name));
        }
        sent.reset();
        replies.addAll(Arrays.asList(new byte[]{0x12}, new byte[]{0x1A}, new byte[]{0x12}, new byte[]{0x37, 0x45, 0x33, 0}));
        system.checkPrinter("status");
        String status = reply("status");
        assertTrue(status, status.contains("OFFLINE") && status.contains("BATTERY_CRITICAL") && !status.contains("COVER_OPEN"));
        assertEquals("\u0010\u0004\u0002\u0010\u0004\u0001\u0010\u0004\u0004\u001DIb", bytes());
    }

    @Test
    public void legacyPrint() throws Exception {
        BluetoothDevice a = device("00:11:22:33:44:55", "PrinterA", 0x680);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(a));
        for (String code : new String[]{"2", "4"}) {
            Thread[] task = new Thread[1];
            ShadowPausedAsyncTask.overrideExecutor(r -> (task[0] = new Thread(r)).start());
            sent.reset();
            system.print("Legacy<br>print", code);
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, a));
            for (int i = 0; i < 100 && !bytes().endsWith("\u001Bd\u0001\n"); i++) Thread.sleep(50);
            task[0].interrupt();
            task[0].join(5000);
            assertEquals(code, "\u001Bt\u0012\nLegacy\nprint\n\r\n\r\n\u001Bd\u0001\n", bytes());
        }
        // started without a text, the legacy flow prints nothing when a printer bonds
        PrintMod pm = new PrintMod(BluetoothAdapter.getDefaultAdapter());
        pm.init(app, "cb");
        pm.start();
        sent.reset();
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, a)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertEquals("", bytes());
    }

    @Test
    public void usbPrinters() throws Exception {
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        UsbDevice printer = usbPrinter("/dev/bus/usb/001/002");
        shadowOf(manager).addOrUpdateUsbDevice(printer, true);

        assertEquals("[\"USB_PRINTER_20497\"]", system.listUsbPrinters());
        system.selectPrinter("usb", "USB_PRINTER_20497");
        assertEquals(OK, reply("usb"));
        system.printText("nodriver", "x");
        assertEquals("{\"_status\":\"fail\",\"_code\":\"E1\",\"_error\":\"Cannot get printer class, not set!\"}", reply("nodriver"));
        system.selectPrinter("sel", "USB_PRINTER_20497", "POS58mm");
        assertEquals(OK, reply("sel"));
        system.printText("print", "USB<br>receipt");
        assertEquals(DONE, reply("print"));
        assertEquals("\u001Bt\u0012\nUSB\nreceipt\n\r\n\r\n\u001Bd\u0001\n\n\n", bytes());

        // an image prints between line-spacing commands in 24-dot bands of 250 dots, each starting with the bit-image command ESC * 33
        sent.reset();
        system.printText("image", "{\"textbefore\":\"Logo\",\"image\":\"" + PNG + "\",\"textafter\":\"\"}");
        assertEquals(DONE, reply("image"));
        assertTrue(bytes().matches("(?s)\u001Bt\u0012\nLogo\n\n\u001B3\u0018(\u001B\\*!\u00FA\u0000.{750}\n){11}\n\u001B3\u001E\n\r\n\r\n\u001Bd\u0001\n\n\n"));

        // a transfer the printer does not take is no success
        UsbLink.unplugged = true;
        system.printText("unplugged", "Lost");
        assertEquals("{\"_status\":\"success\",\"data\":[\"UNKNOWN_PRINT_ERROR\"]}", reply("unplugged"));
        UsbLink.unplugged = false;

        // two printers of the model, neither allowed yet: the receipt prints once, when the first is allowed
        UsbDevice second = usbPrinter("/dev/bus/usb/001/003");
        shadowOf(manager).addOrUpdateUsbDevice(second, false);
        shadowOf(manager).revokePermission(printer, app.getPackageName());
        sent.reset();
        system.printText("once", "Once");
        Intent asked = new Intent("com.android.example.USB_PERMISSION");
        for (int i = 0; i < 100 && PendingIntent.getBroadcast(app, 0, asked, PendingIntent.FLAG_NO_CREATE) == null; i++) Thread.sleep(30);
        for (UsbDevice allowed : Arrays.asList(printer, second)) {
            broadcast(new Intent(asked).putExtra(UsbManager.EXTRA_DEVICE, allowed).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
        assertEquals(DONE, reply("once"));
        assertEquals("\u001Bt\u0012\nOnce\n\r\n\r\n\u001Bd\u0001\n\n\n", bytes());
        shadowOf(manager).removeUsbDevice(second);

        sent.reset();
        shadowOf(manager).revokePermission(printer, app.getPackageName());
        system.usbtest();
        broadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, printer)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals("\u001Bt\u0012\nTestiranje ispisa " + new String("čćžšđ".getBytes("windows-1250"), ISO_8859_1)
                + "\n\r\n\r\n\u001Bd\u0001\n\r\n", bytes());
    }

    @Test
    public void builtInPrintService() throws Exception {
        WoyouService.received.clear();
        Object sunmi = shadowOf(web).getJavascriptInterface("Sunmi");
        assertEquals(true, call(sunmi, "isSunmi"));
        call(sunmi, "print", "Shop<small>small print</small>Thanks", "{}", "done");
        assertEquals("{\"_status\":\"success\"}", reply("done"));
        StringBuilder got = new StringBuilder();
        for (Object item : WoyouService.received) {
            got.append(item instanceof byte[] ? new String((byte[]) item, ISO_8859_1) : "[" + item + "]");
        }
        assertEquals("[align:0][Shop]\u001B2\u001D!\u0000[align:0][small print][align:0][Thanks]\u001Bd\u0002\u001Bi", got.toString());

        // the service fails to print the text: the page hears the failure
        WoyouService.failText = true;
        try {
            call(sunmi, "print", "Shop", "{}", "failed");
        } finally {
            WoyouService.failText = false;
        }
        assertEquals("{\"_status\":\"fail\",\"_error\":\"android.os.RemoteException: print service lost\"}", reply("failed"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void handheldPrinter() throws Exception {
        com.nbbse.mobiprint3.Printer handheld = com.nbbse.mobiprint3.Printer.getInstance();
        handheld.printed.clear();
        handheld.status = 1;
        system.mobiPrint("done", "Hello\n###QRCODE:42###\nBye");
        assertEquals("{\"_status\":\"success\"}", reply("done"));
        assertEquals(4, handheld.printed.size());
        assertEquals("Hello\n", handheld.printed.get(0));
        assertTrue(handheld.printed.get(1) instanceof Bitmap);
        assertEquals(Arrays.asList("\nBye", "\n\n"), handheld.printed.subList(2, 4));

        // an image that is no bitmap is left out (native graphics: the legacy mode makes a bitmap of any bytes); the text prints
        handheld.printed.clear();
        system.mobiPrint("badimage", "{\"textbefore\":\"Hi\",\"image\":\"AAAA\",\"textafter\":\"Bye\"}");
        assertEquals("{\"_status\":\"success\"}", reply("badimage"));
        assertEquals(Arrays.asList("Hi", "Bye", "\n\n"), handheld.printed);

        handheld.printed.clear();
        handheld.status = 0;
        system.mobiPrint("nopaper", "Hello");
        assertEquals("{\"_status\":\"fail\",\"_error\":\"PRINTER_STATUS_NO_PAPER\"}", reply("nopaper"));
        system.mobiPrintText("plain");
        assertEquals(Collections.singletonList("plain"), handheld.printed);
    }

    static UsbDevice usbPrinter(String path) {
        UsbInterface port = new UsbInterface(0, 0, "printer", 7, 1, 2);
        port.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new Parcelable[]{port});
        return new UsbDevice.Builder(path, 0x0416, 0x5011, 0, 0, 0, "maker", "printer", "1",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
    }

    static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    /** Plays a device search: the adapter comes back on and finds these devices. */
    void discover(BluetoothDevice... found) throws InterruptedException {
        Intent on = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        for (int i = 0; i < 100 && !shadowOf(app).getReceiversForIntent(on).toString().contains("BTBroadcastReceiver"); i++) Thread.sleep(30);
        broadcast(on);
        for (BluetoothDevice device : found) {
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String bytes() {
        synchronized (sent) { return new String(sent.toByteArray(), ISO_8859_1); }
    }

    /** The JSON the page's callback cb was called with. */
    String reply(String cb) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains("try{" + cb + "(")) {
                return js.substring(js.indexOf(cb + "(") + cb.length() + 1, js.lastIndexOf(")}catch"));
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reply to " + cb);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
