package com.braberix.api;

import static org.junit.Assert.assertEquals;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** initDevice with a Bluetooth terminal: the page gets its status events as the terminal on the RFCOMM socket answers. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTerminalTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** Reads what the host wrote to the terminal (ACKs, then a frame, which may come in later reads) and gives the frame's code. */
    private static Frame.Code nextRequest(InputStream fromHost) throws Exception {
        byte[] buffer = new byte[256];
        int n = 0, start = 0;
        while (n < start + 6 || buffer[start + 1] != 0x02) {
            if (n >= start + 2 && buffer[start + 1] != 0x02) start += 2; // the host's ACKs of our frames
            else n += fromHost.read(buffer, n, buffer.length - n);
        }
        return Frame.Code.getCode(new String(buffer, start + 2, 4, "US-ASCII"));
    }

    private static void answer(OutputStream toHost, Frame.Code code) throws Exception {
        toHost.write(Frame.ControlCharacters.POSITIVE_ACK);
        toHost.write(new Frame(code, Util.empty, Frame.Status.EFT_SUCCESS, Frame.Type.SingleFrame).encapsulate());
    }

    @Test
    public void terminalStatusReachesThePageFromConnectToDisconnect() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        WebView webView = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get().getWebView();
        Braberix page = (Braberix) shadowOf(webView).getJavascriptInterface("Braberix");
        PageReplies replies = new PageReplies(webView);

        page.initDevice("Terminal", ADDRESS, "00112233445566778899AABBCCDDEEFF", "ready");
        BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        InputStream fromHost = shadowOf(socket).getOutputStreamSink();
        OutputStream toHost = shadowOf(socket).getInputStreamFeeder();

        assertEquals(Frame.Code.InitialisationRequest, nextRequest(fromHost));
        answer(toHost, Frame.Code.InitialisationResponse);
        JSONObject connected = replies.reply("ready", "Connected");
        assertEquals(true, connected.get("_ready"));
        assertEquals(Frame.Code.SetLogLevelRequest, nextRequest(fromHost));
        answer(toHost, Frame.Code.SetLogLevelResponse);

        boolean disconnected;
        long end = System.currentTimeMillis() + 5000;
        while (!(disconnected = page.disconnect()) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(disconnected);
        assertEquals(false, replies.reply("ready", "Disconnected").get("_ready"));
    }
}
