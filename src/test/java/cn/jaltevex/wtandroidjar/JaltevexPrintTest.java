/*
 * Calls jaltevexPrint on the object the activity's WebView registers as System, with a Pty behind
 * the fixed printer path. It checks both the JavaScript callback the page receives and the bytes
 * the printer receives. Three jobs run: text around an image, text with an unusable image, and a
 * job refused because the status reply reports no paper.
 */
package cn.jaltevex.wtandroidjar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.webkit.WebView;

import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.modules.JsInterface;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The page's jaltevexPrint on the serial printer at its fixed /dev/ttySAC1, linked to a pty for the run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JaltevexPrintTest {
    @Test
    public void printsWhenThePrinterHasPaperAndRepliesNoPaperOtherwise() throws Exception {
        Path tty = Paths.get("/dev/ttySAC1");
        try (Pty pty = new Pty()) {
            Files.createSymbolicLink(tty, Paths.get(pty.path));
            try {
                WebView webView = Robolectric.buildActivity(BaseWebViewActivity.class).setup().get().getWebView();
                JsInterface system = (JsInterface) shadowOf(webView).getJavascriptInterface("System");
                // A 2 x 1 image, black then white, which goes into the job's image field as Base64
                // PNG.
                Bitmap image = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
                image.setPixel(0, 0, Color.BLACK);
                image.setPixel(1, 0, Color.WHITE);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 100, png);
                String job = "{\"textbefore\":\"<b>|Итог|</b>\\n\\n5\",\"image\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
                        + "\",\"textafter\":\"ок\"}";

                // Each job starts with the 10 04 02 status query, and the reply 12 lets it print.
                pty.on("10 04 02", "12");
                system.jaltevexPrint("done", job);
                assertEquals("done({\"_status\":\"success\"})", lastReply(webView));
                // The bold markup shows as the bytes between 1b 45 01 and 1b 45 00; the image
                // block is 573 zeros, one 80 and 578 zeros, 1152 bytes in all.
                assertEquals("10 04 02 1b 70 00 19 fa 1c 2e 1b 74 48 1b 45 01 88 e2 ae a3 0a 1b 45 00 0a 35 0a"
                        + " 1b 61 00 1b 33 00 1b 2a 21 80 01" + " 00".repeat(191 * 3) + " 80" + " 00".repeat(2 + 192 * 3)
                        + " 0a 0d 0a 1b 32 ae aa 0a 1b 64 03 1b 6d", pty.sent());

                // an image that is no bitmap is left out; the text prints
                pty.clear();
                pty.on("10 04 02", "12");
                system.jaltevexPrint("done", "{\"textbefore\":\"5\",\"image\":\"AAAA\",\"textafter\":\"6\"}");
                assertEquals("done({\"_status\":\"success\"})", lastReply(webView));
                assertEquals("10 04 02 1b 70 00 19 fa 1c 2e 1b 74 48 35 0a 36 0a 1b 64 03 1b 6d", pty.sent());

                pty.clear();
                pty.on("10 04 02", "1e");
                // The status query is answered before the job text matters, so even this non-JSON
                // job sends only 10 04 02, and the reply 1e gives the no-paper error.
                system.jaltevexPrint("done", "x");
                assertEquals("done({\"_status\":\"fail\",\"_error\":\"PRINTER_STATUS_NO_PAPER\"})", lastReply(webView));
                assertEquals("10 04 02", pty.sent());
            } finally {
                Files.delete(tty);
            }
        }
    }

    /**
     * Takes the text between try{ and }catch of the last evaluated script, the +4 skipping try{
     * itself; for ...try{done({...})}catch... it returns done({...}).
     */
    private static String lastReply(WebView webView) {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return js.substring(js.indexOf("try{") + 4, js.indexOf("}catch"));
    }
}
