/*
 * Exercises the System page object the way the page does. Each test gets a fresh activity and the
 * same object from its WebView. Most checks read side effects through Robolectric shadows: toasts,
 * dialogs, started intents, the last evaluated script and looper tasks. Callbacks that post to the
 * UI thread need the main looper idled, or drained with scriptsOf, before the script is checked.
 * Several tests build a second activity to show that settings, storage and migrations persist
 * across starts. One shadow replaces WebView's static debugging switch so its last value can be
 * read.
 */
package com.quaberel.xwalk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.SecondActivity;

import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The page object System's jobs, driven as the page drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShellJobsTest.DebugSwitch.class)
public class ShellJobsTest {
    /** Keeps the last web contents debugging switch, which a device's WebView keeps to itself. */
    @Implements(WebView.class)
    public static class DebugSwitch extends ShadowWebView {
        /**
         * Null until the shadowed setter is first called. Static, so it holds the last value set
         * from any WebView.
         */
        static Boolean debugging;
        @Implementation public static void setWebContentsDebuggingEnabled(boolean enabled) { debugging = enabled; }
    }

    private BaseWebViewActivity activity;
    private WebView webView;
    private JsInterface system;

    /**
     * The permission is granted before the activity is built so start-up already sees it. Each
     * test then gets the System object from the new activity's WebView.
     */
    @Before
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get();
        webView = activity.getWebView();
        system = (JsInterface) shadowOf(webView).getJavascriptInterface("System");
    }

    /**
     * Gives only the most recent script, so a check must come right after the step that ran it.
     */
    private String lastJs() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Runs a call as the bridge does, off the UI thread, and returns each script the UI thread then ran. */
    private List<String> scriptsOf(Runnable call) throws InterruptedException {
        // Starting and joining a separate thread means everything the call posts is already queued
        // on the main looper before draining begins.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        List<String> scripts = new ArrayList<>();
        // Runs queued UI tasks one at a time and records the latest script after each. A task that
        // runs no script records the previous script again.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            scripts.add(lastJs());
        }
        return scripts;
    }

    @Test
    public void dialogsAndPickersAnswerThroughTheirCallbacks() {
        system.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        system.alert("Title", "Message");
        assertEquals("Message", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        system.confirm("{\"message\":\"Sure?\",\"yesCallback\":\"onYes\",\"noCallback\":\"onNo\"}");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button callback posts its script to the UI thread, and idling the looper runs it
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastJs().contains("onNo(false)"));

        // The positive button returns the date it was opened with, so the reply echoes y, m and d
        // unchanged.
        system.datePicker("{\"callback\":\"onDate\",\"y\":2026,\"m\":11,\"d\":24}");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastJs().contains("onDate({\"y\":2026,\"m\":11,\"d\":24})"));

        system.timePicker("{\"callback\":\"onTime\",\"h\":9,\"m\":30}");
        TimePickerDialog timeDialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastJs().contains("onTime({\"h\":9,\"m\":30})"));

        // Without a callback, no new dialog opens: the latest dialog is still the time picker.
        system.datePicker("{\"y\":2026}");
        assertEquals(timeDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void navigationKeysAndTheSecondView() {
        system.redirect("file:///android_asset/www/other.html");
        assertEquals("file:///android_asset/www/other.html", shadowOf(webView).getLastLoadedUrl());
        system.reload();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Key events are turned into jQuery triggers on the page. Escape becomes hardKeyPress with
        // the key name, and Back becomes a backbutton event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        assertTrue(lastJs().contains("$(document).trigger(\"hardKeyPress\", \"ESCAPE\")"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(lastJs().contains("$(document).trigger(\"backbutton\")"));
        activity.dispatchKeyboardPosition(true);
        assertTrue(lastJs().contains("$(window).trigger(\"androidKeyboardOn\", true)"));

        // The HTML travels in the intent that starts the second activity, which shows it with
        // loadDataWithBaseURL instead of a URL.
        system.printOnScreen("<p>Receipt</p>", "BACKBUTTON");
        Intent second = shadowOf(activity).getNextStartedActivity();
        SecondActivity secondActivity = Robolectric.buildActivity(SecondActivity.class, second).setup().get();
        WebView secondView = secondActivity.findViewById(com.quaberel.xwalk.R.id.activity_second);
        assertEquals("<p>Receipt</p>", shadowOf(secondView).getLastLoadDataWithBaseURL().data);
        assertEquals("a release build is not open to remote debugging", false, DebugSwitch.debugging);

        system.loadInNewWebView("file:///android_asset/www/index-pos.html");
        secondActivity = Robolectric.buildActivity(SecondActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        secondView = secondActivity.findViewById(com.quaberel.xwalk.R.id.activity_second);
        assertEquals("file:///android_asset/www/index-pos.html", shadowOf(secondView).getLastLoadedUrl());

        // The second view registers its own object under "System2". getLangFile is trimmed because
        // the text may end with a line break.
        JsInterface system2 = (JsInterface) shadowOf(secondView).getJavascriptInterface("System2");
        assertEquals("{\"lang\": \"hr\"}", system2.getLangFile().trim());
        // Going back starts the main activity again instead of just finishing the second one.
        system2.backOnMainActivity();
        assertEquals(BaseWebViewActivity.class.getName(), shadowOf(secondActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsAreKeptAndOrientationFollowsThePage() {
        assertEquals("https://app.pos-server.example", system.getServerUrl());
        system.setServerUrl("http://127.0.0.1:8080");
        // An empty URL leaves the last saved one in place, and the original server URL stays the
        // same throughout.
        system.setServerUrl("");
        assertEquals("http://127.0.0.1:8080", system.getServerUrl());
        assertEquals("https://app.pos-server.example", system.getOriginalServerUrl());
        assertFalse(system.isLoginAppDifferent());
        assertEquals("/mo/login.html", system.getLoginUrl());

        assertEquals("/domain", system.getServerDefaultUrl());
        system.setServerDefaultUrl("/shop");
        system.storageSet("till", "3");
        // A freshly built activity reads the same saved default URL and storage value, so both
        // settings persist.
        BaseWebViewActivity restarted = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get();
        JsInterface again = (JsInterface) shadowOf(restarted.getWebView()).getJavascriptInterface("System");
        assertEquals("/shop", again.getServerDefaultUrl());
        assertEquals("3", again.storageGet("till"));

        // "horizontal" maps to landscape, and unlocking hands orientation back to the sensor.
        system.setScreenOrientation("horizontal");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        system.unlockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void safeStorageSavesListsOpensAndPrunes() {
        assertTrue(system.safeStorageGetPath().endsWith("/QuaberelMO/safe"));
        // Thirteen files, each given a modification time of 1,000,000 ms times i+1. day0 is
        // therefore the oldest at 1,000,000 and day12 the newest at 13,000,000.
        for (int i = 0; i < 13; i++) {
            assertEquals("saved", system.safeStorageSave("day" + i + ".log", "total " + i, "0"));
            new File(system.safeStorageGetPath(), "day" + i + ".log").setLastModified(1000000L * (i + 1));
        }
        assertEquals("total 12", system.safeStorageOpen("day12.log"));
        assertTrue(system.safeStorageList(0).contains(" day0.log\""));
        // Saving with "2" instead of "0" is followed by the removal of the oldest file, day0,
        // while the new day13 is kept.
        assertEquals("saved", system.safeStorageSave("day13.log", "total 13", "2"));
        assertFalse(new File(system.safeStorageGetPath(), "day0.log").exists());
        assertTrue(new File(system.safeStorageGetPath(), "day13.log").exists());

        // A name that climbs out of the folder and an empty name both come back as ERROR strings,
        // not exceptions.
        assertTrue(system.safeStorageOpen("../../x").startsWith("ERROR"));
        assertTrue(system.safeStorageSave("", "x", "0").startsWith("ERROR"));
        assertNotNull(system.getSafeStorageInitTime());
    }

    @Test
    public void filesAndDisk() {
        String path = activity.getFilesDir() + "/note.txt";
        assertTrue(system.writeFile(path, "line one"));
        assertEquals("line one", system.readFile(path).trim());
        // A missing file gives null from readFile2.
        assertNull(system.readFile2(path + ".missing"));
        assertTrue(system.listFiles(null).contains(path));
        // clearData removes files under the app's files folder, including the one just written.
        system.clearData();
        assertFalse(new File(path).exists());
        assertTrue(system.clearWebCache());

        // 4096-byte blocks: 100 MB data partition with 20 MB available, 50 MB external with 10 MB available
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 25600, 6000, 5120);
        // Sizes are blocks times 4096 divided by 1,048,576. Internal: 25600 blocks give 100, 5120
        // available give 20 (not the 6000 free blocks, which would give about 23), and busy is 100
        // − 20 = 80. External: 12800 gives 50, 2560 gives 10, busy 40.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 12800, 3000, 2560);
        Map disk = (Map) JSONValue.parse(system.getDiskSize());
        Map internal = (Map) disk.get("internal");
        assertEquals(Arrays.asList(100L, 20L, 80L), Arrays.asList(internal.get("total"), internal.get("free"), internal.get("busy")));
        Map external = (Map) disk.get("external");
        assertEquals(Arrays.asList(50L, 10L, 40L), Arrays.asList(external.get("total"), external.get("free"), external.get("busy")));
        String storage = system.externalStorageTest();
        // The JSON encoder writes "/" as "\/", so the expected path is escaped the same way.
        assertTrue(storage, storage.contains("\"getAbsolutePath\":\"" + Environment.getExternalStorageDirectory().getAbsolutePath().replace("/", "\\/") + "\""));
    }

    @Test
    public void deviceIdentity() throws Exception {
        // Before an own ID exists, the device ID is 32 lowercase hex characters.
        String derived = system.getDeviceId();
        assertTrue(derived.matches("[0-9a-f]{32}"));
        system.generateOwnDeviceId();
        String own = system.getOwnDeviceId();
        assertTrue(own.startsWith("5e1f"));
        // Once an own ID has been generated, getDeviceId returns it instead of the derived one.
        assertEquals(own, system.getDeviceId());

        Map info = (Map) JSONValue.parse(system.getDeviceInfo());
        assertEquals(own, info.get("DEVICE_ID"));
        assertEquals("4.29", ((Map) info.get("version")).get("appVersion"));
        assertEquals("429", system.getVersionCode());
    }

    @Test
    public void sqlStorageAndTheSafeDbMigration() throws Exception {
        // Writes an item into the old safe database file, in the safe storage folder, before the
        // next start.
        SQLDatabase old = new SQLDatabase(new File(system.dbSafeStorage().getPath(), "SuperiusSafeDB"));
        old.setItem("receipt:1", "{\"total\":10}");
        old.close();

        // A new start moves the old file's items into the current safe storage and deletes the old
        // file.
        activity = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get();
        system = (JsInterface) shadowOf(activity.getWebView()).getJavascriptInterface("System");
        assertEquals("{\"total\":10}", system.dbSafeStorage().getItem("receipt:1"));
        assertFalse(new File(system.dbSafeStorage().getPath(), "SuperiusSafeDB").exists());

        system.dbStorage().setItem("ns/a", "1");
        // Setting the same key twice overwrites it, so the count for the "ns" prefix is 1, not 2.
        system.dbStorage().setItem("ns/a", "2");
        assertEquals("2", system.dbStorage().getItem("ns/a"));
        assertEquals(1, system.dbStorage().countAll("ns"));
        system.deviceStorage().setItem("printer", "USB_PRINTER_1");
        assertEquals("[\"printer\"]", system.deviceStorage().getKeys());
        // Device storage is kept apart from dbStorage, so a key set in one cannot be read from the
        // other.
        assertNull(system.dbStorage().getItem("printer"));

        // a file where the database folder belongs: the app still starts and tells the page its storage is not ready
        File folder = new File(system.dbStorage().getPath());
        // The && only creates the blocking file if the rename succeeded, so the folder path then
        // names a plain file.
        assertTrue(folder.renameTo(new File(folder.getPath() + ".moved")) && folder.createNewFile());
        activity = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get();
        system = (JsInterface) shadowOf(activity.getWebView()).getJavascriptInterface("System");
        // The app still starts. The storage reports not ready and not valid, and reads give null
        // instead of throwing.
        assertFalse(system.dbStorage().ready());
        assertFalse(system.dbStorage().validate());
        assertNull(system.dbStorage().getItem("ns/a"));
    }

    @Test
    public void barcodeScanAnswersThePageCallback() throws Exception {
        system.scanBarcode("onScan");
        // Started for a result, so the scan answer comes back through the activity's result
        // handling.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        Intent result = new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        // The result is delivered off the UI thread and the posted tasks are then drained, so the
        // first script run is the page callback with the scanned code.
        List<String> scripts = scriptsOf(() -> shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result));
        assertTrue(scripts.get(0).contains("onScan(\"4006381333931\")"));
    }

    @Test
    public void shutdownAndKill() {
        // Hour 0 and minute 0 are accepted. Hour 25 is out of range and is refused.
        assertTrue(system.shutdownAt(0, 0));
        assertFalse(system.shutdownAt(25, 0));
        system.killApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsAndEmail() {
        // The message is sent through SmsManager, and its shadow records the destination and text.
        system.sendSMS("{\"to\":\"+385911234567\",\"body\":\"Your order is ready\"}");
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+385911234567", sms.getDestinationAddress());
        assertEquals("Your order is ready", sms.getText());

        system.sendEmail("{\"to\":\"a@b.example\",\"subject\":\"Report\",\"body\":\"See file\",\"type\":\"text/plain\",\"attachmentName\":\"z\",\"attachmentBody\":\"Z report\"}");
        // The started intent is a chooser whose EXTRA_INTENT is the ACTION_SEND with the subject.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment body is written to external storage as the attachment name plus ".txt".
        assertEquals("Z report", system.readFile(Environment.getExternalStorageDirectory() + "/QuaberelMO/z.txt").trim());
    }

    @Test
    public void bluetoothSearchReportsTheDevicesFound() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(JsInterface.isBluetoothAvailable());
        // Starting a search switches the adapter into discovery.
        system.findBluetoothDevices("onDevices");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Terminal");
        // Found-device broadcasts collect name and address pairs. The discovery-finished broadcast
        // then sends the whole list to the callback once the looper is idled.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastJs().contains("onDevices([{\"name\":\"Terminal\",\"address\":\"00:11:22:33:44:55\"}])"));
    }
}
