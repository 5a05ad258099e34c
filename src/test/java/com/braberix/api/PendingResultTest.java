/*
 * Checks that the page can ask whether a transaction result is still pending and fetch it. The
 * page object answers NOT_INIT before any setup, NOT_CONNECTED after listDevices, and success with
 * a pending flag once the simulator is connected. A simulator sale is run and disconnected. The
 * static SimulationConnection.resultPending flag is then set before reconnecting, to stand for a
 * result the host never confirmed. The test expects pending to read true, getPendingTransaction to
 * reply the same transaction, and the flag to be cleared afterwards.
 */
package com.braberix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.modules.braberix.Braberix;
import com.quaberel.xwalk.modules.braberix.PageReplies;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A result the terminal could not deliver is announced at the next connect and fetched by the page. */
@RunWith(RobolectricTestRunner.class)
public class PendingResultTest {
    private Braberix page;

    /**
     * useSimulator connects in the background, so isConnected is polled every 50 ms for up to 5 s.
     */
    private void connectSimulator() throws Exception {
        page.useSimulator();
        long end = System.currentTimeMillis() + 5000;
        while (!page.isConnected() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(page.isConnected());
    }

    /**
     * Retries while disconnect returns false, for at most 5 s, without asserting the outcome.
     */
    private void disconnect() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!page.disconnect() && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    @Test
    public void pendingResultIsReportedAndRecovered() throws Exception {
        WebView webView = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get().getWebView();
        page = (Braberix) shadowOf(webView).getJavascriptInterface("Braberix");
        PageReplies replies = new PageReplies(webView);
        assertEquals("{\"_status\":\"NOT_INIT\"}", page.isTransactionResultPending());
        // Listing devices with the shared secret moves the status from NOT_INIT to NOT_CONNECTED,
        // even though nothing is connected yet.
        page.listDevices("00112233445566778899AABBCCDDEEFF", "found");
        assertEquals("{\"_status\":\"NOT_CONNECTED\"}", page.isTransactionResultPending());
        connectSimulator();
        assertTrue(page.startTransaction("sale", "900", null, "paid", null));
        String sale = (String) replies.reply("paid", "").get("transactionId");
        // Once the result has been replied to the page, nothing is pending.
        assertEquals("{\"_status\":\"success\",\"pending\":false}", page.isTransactionResultPending());
        disconnect();

        SimulationConnection.resultPending = true; // as if the link had gone before the host ACKed the result
        connectSimulator();
        assertEquals("{\"_status\":\"success\",\"pending\":true}", page.isTransactionResultPending());
        // The recovered result is replied through the "recovered" callback instead of the sale's
        // "paid" callback.
        assertTrue(page.getPendingTransaction("recovered", null));
        JSONObject recovered = replies.reply("recovered", "");
        assertEquals(true, recovered.get("recoveredTransaction"));
        assertEquals(sale, recovered.get("transactionId"));
        // The amount arrives as a JSON number, which the parser gives as a Long, so 900L is
        // compared and not the string "900".
        assertEquals(900L, recovered.get("amount"));
        assertEquals("{\"_status\":\"success\",\"pending\":false}", page.isTransactionResultPending());
        disconnect();
        // The static flag is cleared by the time the second disconnect returns, so other tests in
        // the same JVM start without a pending result.
        assertEquals(false, SimulationConnection.resultPending);
    }
}
