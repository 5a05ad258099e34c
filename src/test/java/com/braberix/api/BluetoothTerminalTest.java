/*
 * Drives the page object against a simulated Bluetooth terminal. A daemon thread reads what the
 * host writes to the shadow RFCOMM socket, decodes it with EftProtocolProcessor and queues each
 * request frame. The test thread takes those frames with nextRequest and writes ACKs and replies
 * back through answer. Every test calls connect first, because it builds the activity, starts the
 * reader and walks the initialisation handshake in a fixed order. The request queue, the serving
 * flag and the socket's input feeder are shared by both threads, and @After clears the flag so the
 * reader loop ends.
 */
package com.braberix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.webkit.WebView;

import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.modules.braberix.Braberix;
import com.quaberel.xwalk.modules.braberix.PageReplies;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** initDevice with a Bluetooth terminal: the page gets its status events and results as the terminal on the RFCOMM socket answers. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTerminalTest {
    /**
     * ADDRESS is the remote device handed to initDevice and used to open the test's socket. SECRET
     * is the hex shared secret handed to initDevice, and the terminal side also signs its
     * challenge answer with it.
     */
    private static final String ADDRESS = "00:11:22:33:44:55", SECRET = "00112233445566778899AABBCCDDEEFF";
    /**
     * The reader thread fills this queue and nextRequest drains it on the test thread, so a
     * LinkedBlockingQueue is used instead of a plain list.
     */
    private final BlockingQueue<Frame> requests = new LinkedBlockingQueue<>();
    /**
     * The reader thread reads this flag on every pass and it is written from two threads: by
     * stopServing and by the reader itself on failure. Volatile makes each write visible to the
     * loop.
     */
    private volatile boolean serving = true;
    private BaseWebViewActivity activity;
    private Braberix page;
    private PageReplies replies;
    /**
     * The test's own handle on the terminal link. The last test checks after disconnect that it is
     * no longer connected.
     */
    private BluetoothSocket socket;
    /**
     * The shadow socket's input feeder. Anything written here is what the host reads as coming
     * from the terminal.
     */
    private OutputStream toHost;

    /**
     * Runs after each test so that test's reader thread stops within one 10 ms sleep.
     */
    @After
    public void stopServing() {
        serving = false;
    }

    /** Plays the terminal: reads the host's frames with the code's own framing rules, answers log requests and queues the rest. */
    private void serve(final InputStream fromHost) {
        // The callback runs on the reader thread. Log-info requests are answered right there and
        // never queued, so nextRequest only ever sees the job frames the tests assert on.
        final EftProtocolProcessor terminal = new EftProtocolProcessor(new EftEvent() {
            @Override
            public void onEftEvent(Type type, Frame frame) {
                if (type == Type.FrameReceived && frame.getCode() == Frame.Code.GetLogInfoRequest) answer(Frame.Code.GetLogInfoResponse, Frame.Status.EFT_SUCCESS, Util.empty);
                else if (type == Type.FrameReceived) requests.add(frame);
            }
        }, StandardCharsets.US_ASCII);
        // The loop polls available() instead of blocking in read, so it still notices serving
        // turning false even when the host sends nothing.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[256];
                try {
                    while (serving) {
                        // Reads only what is already buffered, at most 256 bytes. With nothing to
                        // read, n stays 0 and the loop sleeps 10 ms instead of spinning.
                        int n = fromHost.available() > 0 ? fromHost.read(buffer) : 0;
                        if (n > 0) terminal.processRawData(buffer, n);
                        else Thread.sleep(10);
                    }
                } catch (IOException | InterruptedException e) {
                    // A read failure or an interrupt ends the loop for good. Later nextRequest
                    // calls then time out with their assertion message.
                    serving = false;
                }
            }
        });
        // Daemon, so a reader left running cannot keep the test JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /** The next frame, other than a log request, that the host wrote to the terminal (waits at most 5 s). */
    private Frame nextRequest() throws InterruptedException {
        // Returns null after 5 s with no frame, and the assertion turns that null into a clear
        // failure.
        Frame frame = requests.poll(5, TimeUnit.SECONDS);
        assertNotNull("no frame from the host", frame);
        return frame;
    }

    /**
     * Builds a single, unsplit frame with the given status and data.
     */
    private void answer(Frame.Code code, Frame.Status status, byte[] data) {
        answer(new Frame(code, data, status, Frame.Type.SingleFrame));
    }

    /** ACKs the host's frame and sends this one. */
    private synchronized void answer(Frame frame) {
        try {
            toHost.write(Frame.ControlCharacters.POSITIVE_ACK);
            toHost.write(frame.encapsulate());
        } catch (IOException e) {
            // Rethrown unchecked so the event callback, which cannot throw IOException, can also
            // call answer.
            throw new AssertionError(e);
        }
    }

    /** Fields as the terminal writes them: rule/value pairs, where index rules take null. */
    private static byte[] fields(Object... pairs) {
        List<BuildingRule> rules = new ArrayList<>();
        // Pairs are read two at a time, so pairs must have an even length; an odd count would read
        // past the end of the array.
        for (int i = 0; i < pairs.length; i += 2) rules.add(new BuildingRule((ParsingRule) pairs[i], pairs[i + 1], true));
        return EftCommandParser.magicBuilder(rules);
    }

    /** An authorised 1.00 with this merchant receipt and XML detail block. */
    private static byte[] result(String merchantReceipt, String xml) {
        // Financial status "00" and amount "100", then each variable field preceded by its length
        // rule. A null receipt or XML still writes its length and data rules.
        return fields(ParsingRule.FINANCIAL_STATUS, "00", ParsingRule.AUTHORISED_AMOUNT, "100", ParsingRule.TRANSACTION_ID_LENGTH, null,
                ParsingRule.TRANSACTION_ID, "1", ParsingRule.MERCHANT_RECEIPT_LENGTH, null, ParsingRule.MERCHANT_RECEIPT_DATA, merchantReceipt,
                ParsingRule.CUSTOMER_RECEIPT_LENGTH, null, ParsingRule.CUSTOMER_RECEIPT_DATA, null, ParsingRule.EFT_DETAIL_DATA_LENGTH, null,
                ParsingRule.EFT_DETAIL_DATA, xml);
    }

    /** Starts the app and connects the page to the terminal, which answers the initialisation. */
    private void connect() throws Exception {
        // Permissions and an enabled adapter are set before the activity starts, so the page
        // object's Bluetooth work is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get();
        WebView webView = activity.getWebView();
        page = (Braberix) shadowOf(webView).getJavascriptInterface("Braberix");
        replies = new PageReplies(webView);

        // "ready" is the page callback that receives the Connected and Disconnected status replies
        // asserted below.
        page.initDevice("Terminal", ADDRESS, SECRET, "ready");
        // Opened on the standard Serial Port Profile UUID. Its shadow's output sink is what the
        // reader thread decodes, and its input feeder is where answer writes.
        socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        toHost = shadowOf(socket).getInputStreamFeeder();
        serve(shadowOf(socket).getOutputStreamSink());

        // The handshake order is fixed. InitialisationRequest is answered first, then the page is
        // told Connected with _ready true, and only then does the host ask to set the log level.
        assertEquals(Frame.Code.InitialisationRequest, nextRequest().getCode());
        answer(Frame.Code.InitialisationResponse, Frame.Status.EFT_SUCCESS, Util.empty);
        assertEquals(true, replies.reply("ready", "Connected").get("_ready"));
        assertEquals(Frame.Code.SetLogLevelRequest, nextRequest().getCode());
        answer(Frame.Code.SetLogLevelResponse, Frame.Status.EFT_SUCCESS, Util.empty);
    }

    /**
     * Retries page.disconnect every 50 ms for up to 5 s while it returns false, then returns the
     * last result.
     */
    private boolean disconnect() throws Exception {
        boolean disconnected;
        long end = System.currentTimeMillis() + 5000;
        while (!(disconnected = page.disconnect()) && System.currentTimeMillis() < end) Thread.sleep(50);
        return disconnected;
    }

    @Test
    public void terminalStatusReachesThePageFromConnectToDisconnect() throws Exception {
        connect();
        assertTrue(disconnect());
        // After disconnect, the "ready" callback gets a Disconnected reply with _ready false.
        assertEquals(false, replies.reply("ready", "Disconnected").get("_ready"));
    }

    @Test
    public void aTerminalLostWithBluetoothIsClosedWhenThePageDisconnects() throws Exception {
        connect();
        Connection connection = AndroidConnectionManager.getInstance().activeConnection;
        long end = System.currentTimeMillis() + 5000;
        while (connection.isCommunicating() && System.currentTimeMillis() < end) Thread.sleep(10); // until the initialisation ends
        connection.onDisconnect(); // as the hardware monitor does when Bluetooth goes off
        assertEquals(false, replies.reply("ready", "Disconnected").get("_ready"));
        // Even after the link was dropped under it, the page's disconnect must still succeed and
        // leave the socket closed.
        assertTrue(disconnect());
        assertFalse(socket.isConnected());
    }

    @Test
    public void anotherDeviceNeitherTakesNorUsesTheLinkWhileTheTerminalHasIt() throws Exception {
        connect();
        assertTrue(page.startTransaction("sale", "100", null, "paid", null));
        assertEquals(Frame.Code.SaleRequest, nextRequest().getCode());
        // While a sale is open on the terminal, switching the link to a simulator device is
        // refused.
        assertFalse(HapiFactory.getAsyncInterface(page, activity).useDevice(new Device("Name", "Address", "Port", ConnectionMethod.SIMULATOR)));
        // Chosen while the terminal is still busy. The refused sale below shows this choice did
        // not take the link either.
        page.useSimulator();
        // An error status on the sale response reaches the "paid" callback as status ERROR.
        answer(Frame.Code.SaleResponse, Frame.Status.EFT_SHARED_SECRET_INVALID, Util.empty);
        assertEquals("ERROR", replies.reply("paid", "").get("status"));
        // Straight after the error, a new sale is still refused.
        assertFalse(page.startTransaction("sale", "200", null, "paid", null));

        // once the terminal is free, choosing the simulator again takes the link
        boolean started;
        long end = System.currentTimeMillis() + 5000;
        // Sleeps 50 ms before each try, re-chooses the simulator and tries the sale again, for at
        // most 5 s.
        do {
            Thread.sleep(50);
            page.useSimulator();
        } while (!(started = page.startTransaction("sale", "200", null, "paid", null)) && System.currentTimeMillis() < end);
        assertTrue(started);
        // The sale ran on the simulator, whose merchant receipt starts with "Simulator".
        assertTrue(((String) replies.reply("paid", "Simulator").get("merchantReceipt")).startsWith("Simulator"));
        assertTrue(disconnect());
    }

    @Test
    public void eachResultIsRepliedWithItsOwnReceiptAndAnUnreadableUpdateAsAnError() throws Exception {
        connect();
        // a signed sale that the terminal then leaves: its result comes short of its length
        assertTrue(page.startTransaction("sale", "100", null, "paid", null));
        assertEquals(Frame.Code.SaleRequest, nextRequest().getCode());
        // The signature request carries only a merchant receipt. The page gets it as a progress
        // reply, and the host answers with SignatureRequiredResponse.
        answer(Frame.Code.SignatureRequired, Frame.Status.EFT_SUCCESS, fields(ParsingRule.MERCHANT_RECEIPT_LENGTH, null, ParsingRule.MERCHANT_RECEIPT_DATA, "SIGNED COPY"));
        assertEquals("SIGNED COPY", replies.reply("paid", "progress").get("merchantReceipt"));
        assertEquals(Frame.Code.SignatureRequiredResponse, nextRequest().getCode());
        byte[] cut = result("SIGNED COPY", null);
        // The validation length is one more than the data, for example 120 declared for 119 bytes
        // sent, so the frame's length check cannot pass.
        answer(new Frame(Frame.Code.SaleResponse, cut, Frame.Status.EFT_SUCCESS, Frame.Type.SingleFrame, cut.length + 1));

        // the next sale, challenged as the terminal asked for a signature before, carries a balance
        assertTrue(page.startTransaction("sale", "100", null, "paid", null));
        assertEquals(Frame.Code.SaleRequest, nextRequest().getCode());
        answer(Frame.Code.SaleResponse, Frame.Status.EFT_SUCCESS, result("SALE COPY", "<FinancialTransactionResponse><BalanceAmount>5000</BalanceAmount></FinancialTransactionResponse>"));
        // After this sale's response, the host sends a shared-secret challenge. The test takes its
        // random bytes and answers with a response built from SECRET, and only then is the sale
        // result replied to the page.
        byte[] rx = EftCommandParser.parseSharedSecretChallengeRequest(nextRequest());
        answer(Frame.Code.SharedSecretChallengeResponse, Frame.Status.EFT_SUCCESS, EftCommandParser.buildSharedSecretChallengeResponse(SECRET, rx));
        JSONObject sale = replies.reply("paid", "SALE COPY");
        assertEquals("SALE COPY", sale.get("merchantReceipt"));
        // The sale reply's _log object records the balance currency taken from the XML block.
        assertEquals("HRK", ((JSONObject) sale.get("_log")).get("balance.getCurrency"));

        // updateDevice sends a financial initialisation. Its answer carries an unclosed XML
        // element, and the error is replied through the "paid" callback.
        assertTrue(page.updateDevice());
        assertEquals(Frame.Code.FinancialInitialisationRequest, nextRequest().getCode());
        answer(Frame.Code.FinancialInitialisationResponse, Frame.Status.EFT_SUCCESS, result(null, "<FinancialInitialisationResponse>"));
        assertEquals("ERROR", replies.reply("paid", "Invalid financial response").get("status"));
        assertTrue(disconnect());
    }
}
