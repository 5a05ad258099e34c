/*
 * Drives a serial receipt printer and cash drawer from web page print requests and reports the
 * outcome to JavaScript. print resolves text before and after plus an optional Base64 image from
 * the request JSON and checks paper. It then runs beforePrint, the text and image output and
 * afterPrint in that order, and calls the named JavaScript callback with a status object. The
 * printer and the drawer are static singletons on the same device path, so every call shares one
 * connection state.
 */
package com.quaberel.xwalk.modules.printer.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import cn.jaltevex.wtandroidjar.ComIO;
import cn.jaltevex.wtandroidjar.Drw;
import cn.jaltevex.wtandroidjar.Printer;

import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.modules.Utils;
import com.quaberel.xwalk.modules.utils.PrintQRCode;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

public class JaltevexPrint {

    private static final ComIO.Baudrate baudrate = ComIO.Baudrate.valueOf("BAUD_38400");

    private static final int encoding = 72, blockSize = 70;

    private static final String drawerPath = "/dev/ttySAC1", charset = "";

    /**
     * Created at class load with the fixed path and baud rate; the drawer below opens the same
     * path.
     */
    private static final Printer printer = new Printer(drawerPath, baudrate);
    private static final Drw drawer = new Drw(drawerPath);
    static final int fullWidth = 384;

    /**
     * Opening the drawer here means every successful print also opens the cash drawer, before the
     * code page is set for the text that follows.
     */
    private static void beforePrint() {
        openDrawer();
        printer.PRN_DisableChinese();
        printer.PRN_SetCodePage(encoding);
    }

    /**
     * Feeds three lines after the content, then half cuts the paper.
     */
    private static void afterPrint() {
        printer.PRN_PrintAndFeedLine(3);
        printer.PRN_HalfCutPaper();
    }

    /**
     * Only paper is checked: returns null when paper is present, otherwise an error code that
     * print embeds in its fail result.
     */
    private static String getHardwareErrors () {
        String error = null;
        if (!printer.PRN_GetPaperStatus()) {
            error = "PRINTER_STATUS_NO_PAPER";
        }
        return error;
    }
    public static void printText (String textToPrint)
    {
        splitAndPrintText(textToPrint);
    }

    public static void splitAndPrintText (String textToPrint)
    {
        // Text is cut on newlines and then on "|", so "A|<b>|B\nC" yields A, <b>, B and C as
        // separate segments; the newline characters themselves are not sent.
        String[] lines = textToPrint.split("\n");
        List<String> allWords = new ArrayList();

        for (String line : lines) {
            line = line.replace("", "");
            line = line.replace("", "");
            String[] words = line.split("\\|");
            for (String word : words) {
                allWords.add(word);
            }
        }


        // <b> and </b> switch bold on and off instead of being printed; bold stays on after this
        // method if a text ends without </b>.
        for (String word : allWords) {
            if (word.equals("<b>"))
                printer.PRN_EnableBoldFont(1);
            else if (word.equals("</b>"))
                printer.PRN_EnableBoldFont(0);
            else
                printer.PRN_Print(word, charset);
        }
    }

    public static void print (final String callback, String textToPrint, String jsonContent, final Context context)
    {
        Map<?,?> jsonData = null;
        if (jsonContent != null) {
            jsonData = (Map<?, ?>) (JSONValue.parse(jsonContent));
        }

        // The result of PrintQRCode.parse is parsed again; when it is not valid JSON,
        // JSONValue.parse returns null and the branch below uses the raw text, without carriage
        // returns, as textbefore.
        String parsedText = PrintQRCode.parse(textToPrint, jsonData);
        jsonData = (Map<?, ?>)(JSONValue.parse(parsedText));

        String textBefore = "";
        String textAfter = "";
        String imageBase64 = null;
        Bitmap imageData = null;
        if (jsonData == null) {
            jsonData = new HashMap<String,String>();
            ((HashMap) jsonData).put("textbefore", textToPrint.replace("\r", ""));
        }
        if (jsonData.containsKey("textbefore") && jsonData.get("textbefore") != null) {
            textBefore = (String)jsonData.get("textbefore");
        }
        if (jsonData.containsKey("textafter") && jsonData.get("textafter") != null) {
            textAfter = (String)jsonData.get("textafter");
        }
        if (jsonData.containsKey("image") && jsonData.get("image") != null) {
            imageBase64 = (String)jsonData.get("image");
        }
        if (imageBase64 != null && imageBase64.length() > 0) {
            imageData = prepareBitmap(decodeBase64(imageBase64));
        }

        String printerResult = "";
        String statusError = getHardwareErrors();

        if (statusError != null) {
            printerResult = "{\"_status\":\"fail\",\"_error\":\"" + statusError + "\"}";
        } else {
            beforePrint();
            splitAndPrintText(textBefore);
            if (imageData != null) {
                printer.PRN_PrintDotBitmap(imageData, 0);
            }
            splitAndPrintText(textAfter);
            afterPrint();
            printerResult = "{\"_status\":\"success\"}";
        }
        // context must be a BaseWebViewActivity; the status object becomes the callback's
        // argument, e.g. cb({"_status":"success"}).
        BaseWebViewActivity webActivity = (BaseWebViewActivity) context;
        Utils.executeJavascript(webActivity, webActivity.getWebView(), callback + "(" + printerResult + ")");
    }
    private static Bitmap prepareBitmap(Bitmap b) {
        if (b == null) {
            return null;
        }
        int bheight;
        int bwidth;
        bheight = b.getHeight();
        bwidth = b.getWidth();
        // The canvas is 384 pixels wide and as tall as the source, which is centred without
        // scaling: a 200 pixel wide image gets paddingLeft (384-200)/2 = 92, while a wider image
        // gets a negative offset and is cropped on both sides.
        Bitmap newImage = Bitmap.createBitmap(fullWidth, bheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        canvas.drawColor(Color.WHITE);
        int paddingLeft = (fullWidth - bwidth) / 2;
        canvas.drawBitmap(b, paddingLeft, 0, null);
        int[] pixelArray = new int[bheight * fullWidth];
        // Only pixels whose green channel is exactly 0 become black; all others stay 0 in
        // pixelArray, which is fully transparent, so the output holds only black and transparent
        // pixels.
        for (int x = 0; x < fullWidth; x++)
        {
            for (int y = 0; y < bheight; y++)
            {

                int g = Color.green(newImage.getPixel(x, y));
                if (g == 0) {
                    pixelArray[(y * fullWidth) + x] =  Color.BLACK;
                }

            }
        }
        newImage = Bitmap.createBitmap(fullWidth, bheight, Bitmap.Config.ARGB_8888);
        newImage.setPixels(pixelArray,0,fullWidth,0,0,fullWidth,bheight);
        return newImage;
    }

    public static Bitmap decodeBase64(String input)
    {
        byte[] decodedBytes = Base64.decode(input, 0);
        return BitmapFactory.decodeStream(new ByteArrayInputStream(decodedBytes));
    }

    public static void openDrawer () {
        drawer.DRW_Open();
    }
}
