/*
 * Drives the page's card-terminal jobs through the Braberix object registered on the web view,
 * mostly against its built-in simulator, and checks the JSON each JavaScript callback receives.
 * PageReplies runs the main looper so that replies made from background work arrive, and it keeps
 * every evaluated script until one matches a callback and a text fragment. Order matters:
 * listDevices with the shared secret comes before connecting. A transaction needs a connected
 * device; without them the page gets NO API or NO DEVICE errors. stop retries disconnect so that a
 * connection does not carry into the next test.
 */
package com.quaberel.xwalk.modules.braberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.webkit.WebView;

import com.quaberel.xwalk.BaseWebViewActivity;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The page's terminal jobs, from the registered "Braberix" object to the JS replies, through the simulator. */
@RunWith(RobolectricTestRunner.class)
public class BraberixJobsTest {
    /**
     * Passed as the first argument of each listDevices call.
     */
    static final String SECRET = "00112233445566778899AABBCCDDEEFF";
    private WebView webView;
    private Braberix page;
    /**
     * One per test, so scripts seen but not yet matched stay available to later reply calls.
     */
    private PageReplies replies;

    @Before
    public void start() {
        // The Bluetooth permissions are granted before the activity and its page objects are
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        webView = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get().getWebView();
        page = (Braberix) shadowOf(webView).getJavascriptInterface("Braberix");
        replies = new PageReplies(webView);
    }

    @After
    public void stop() throws Exception {
        // Resets the log level that a test may have raised, before disconnecting.
        page.setLogLevel(1);
        // disconnect returns false while it cannot disconnect yet, so it is retried every 50 ms
        // for up to 5 s; the result is not asserted.
        long end = System.currentTimeMillis() + 5000;
        while (!page.disconnect() && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    private JSONObject reply(String cb, String text) throws InterruptedException {
        return replies.reply(cb, text);
    }

    /** Sets up with the shared secret and connects the simulator. */
    private void useSimulator() throws Exception {
        page.listDevices(SECRET, "found");
        connectSimulator();
    }

    /** Connects the simulator, waiting (at most 5 s) until the page sees it connected. */
    private void connectSimulator() throws Exception {
        page.useSimulator();
        long end = System.currentTimeMillis() + 5000;
        while (!page.isConnected() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(page.isConnected());
    }

    /** A transaction through the page; its reply with the amount, currency, status and receipts. */
    private JSONObject transaction(String type, String amount, String original) throws Exception {
        // Returns true when the job is accepted; the outcome arrives later at the paid callback.
        assertTrue(page.startTransaction(type, amount, original, "paid", null));
        JSONObject result = reply("paid", "");
        // The amount is a string in the smallest currency unit, and the reply carries it as a
        // Long.
        assertEquals(result.toString(), Long.valueOf(amount), result.get("amount"));
        // For "1250": 1250 / 100 = 12 and 1250 % 100 = 50, giving "Sale 12.50 HRK". For "150",
        // %02d pads the remainder: "1.50".
        String receipt = String.format("%s %d.%02d HRK", result.get("type"), Long.valueOf(amount) / 100, Long.valueOf(amount) % 100);
        assertTrue(receipt, ((String) result.get("customerReceipt")).contains(receipt));
        assertTrue(((String) result.get("merchantReceipt")).contains("MERCHANT COPY"));
        return result;
    }

    @Test
    public void listDevicesReportsPairedAndFoundTerminals() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A bonded device that the search reports without any broadcast.
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setEnabled(true);
        shadowOf(paired).setName("Paired terminal");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        page.listDevices(SECRET, "found");
        // listDevices starts a discovery, which the adapter shows as running.
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Found terminal");
        // The found device is broadcast, then the end of discovery, after which the list reply is
        // expected.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        JSONArray devices = (JSONArray) reply("found", "devices").get("devices");
        // The found terminal is listed first, then the paired one.
        assertEquals(2, devices.size());
        assertEquals("Found terminal", ((JSONObject) devices.get(0)).get("name"));
        assertEquals("00:11:22:33:44:55", ((JSONObject) devices.get(1)).get("address"));
    }

    @Test
    public void simulatorConnectsDisconnectsAndConnectsAgain() throws Exception {
        useSimulator();
        // isConnected sends a command to the reader; disconnect is refused until its answer is in.
        boolean disconnected;
        // Retries for up to 5 s and keeps the last result so it can be asserted.
        long end = System.currentTimeMillis() + 5000;
        while (!(disconnected = page.disconnect()) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(disconnected);
        // a connection check while disconnected leaves the terminal free to connect again
        assertFalse(page.isConnected());
        // Connecting again followed by a sale shows that the second connection works.
        connectSimulator();
        assertEquals(true, transaction("sale", "500", null).get("isAuthorised"));
    }

    @Test
    public void sale() throws Exception {
        useSimulator();
        JSONObject result = transaction("sale", "1250", null);
        assertEquals(true, result.get("isAuthorised"));
        assertEquals("AUTHORISED", result.get("status"));
        assertEquals("Sale", result.get("type"));
    }

    @Test
    public void refund() throws Exception {
        useSimulator();
        assertEquals("Refund", transaction("refund", "399", null).get("type"));
    }

    @Test
    public void saleReversalOfAnEarlierSaleOnly() throws Exception {
        useSimulator();
        // A reversal names the earlier sale's transactionId; an id the simulator never issued is
        // declined.
        String sale = (String) transaction("sale", "2000", null).get("transactionId");
        JSONObject reversal = transaction("saleReversal", "2000", sale);
        assertEquals(true, reversal.get("isAuthorised"));
        assertEquals(sale, reversal.get("originalTransactionId"));
        assertEquals("DECLINED", transaction("saleReversal", "2000", "unknown").get("status"));
    }

    @Test
    public void refundReversal() throws Exception {
        useSimulator();
        String refund = (String) transaction("refund", "150", null).get("transactionId");
        JSONObject reversal = transaction("refundReversal", "150", refund);
        assertEquals("RefundReversal", reversal.get("type"));
        assertEquals(true, reversal.get("isAuthorised"));
    }

    @Test
    public void mistakesAreRepliedWithoutReachingATerminal() throws Exception {
        // Before listDevices the error starts with NO API; after it, with no connected device, it
        // starts with NO DEVICE.
        assertFalse(page.startTransaction("sale", "100", null, "paid", null));
        assertTrue(((String) reply("paid", "").get("error")).startsWith("NO API"));
        page.listDevices(SECRET, "found");
        assertFalse(page.startTransaction("sale", "100", null, "paid", null));
        assertTrue(((String) reply("paid", "").get("error")).startsWith("NO DEVICE"));
        // A decimal amount and a reversal without an original id are both reported in the same
        // reply, under separate error keys.
        assertFalse(page.startTransaction("saleReversal", "12.50", null, "paid", null));
        JSONObject invalid = reply("paid", "");
        assertTrue(invalid.containsKey("error_amount"));
        assertTrue(invalid.containsKey("error_originalTransactionID"));
    }

    @Test
    public void updateEndsLikeATransaction() throws Exception {
        useSimulator();
        transaction("sale", "100", null);
        // The update reports through the last transaction's callback, paid, with type
        // FinancialInitialisation.
        assertTrue(page.updateDevice());
        assertEquals("FinancialInitialisation", reply("paid", "").get("type"));
    }

    @Test
    public void deviceLogsAndMessagesReachTheLogCallback() throws Exception {
        useSimulator();
        page.setLogJsCallback("log");
        // At level 3 device log lines reach the log callback. The three replies are matched by
        // text, whatever order they came in.
        assertTrue(page.setLogLevel(3));
        transaction("sale", "4200", null);
        assertTrue(((String) reply("log", "Sale 4200 191").get("log")).contains("Sale 4200 191: Authorised"));
        assertEquals("onMessageLogged", reply("log", "onMessageLogged").get("event"));
        assertEquals("currentTransactionStatus", reply("log", "Processing Sale").get("event"));
    }
}
