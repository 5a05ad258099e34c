/*
 * Sends web page print requests to a handheld printer obtained through Printer.getInstance and
 * reports success or a status error to a JavaScript callback. print resolves textbefore, textafter
 * and an optional Base64 image from the request JSON, and scales and thresholds the image to 384
 * pixels wide. After checking printer status it prints text, image, text and two blank lines in
 * order. The static print field holds the handle shared by all instances; splitAndPrintText reads
 * it, so printText or print must set it first.
 */
package com.quaberel.xwalk.modules.printer.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import com.nbbse.mobiprint3.Printer;
import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.modules.Utils;
import com.quaberel.xwalk.modules.utils.PrintQRCode;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONValue;

public class MobiPrint3 {
    /**
     * Static but assigned through this, so all instances share one printer handle.
     */
    public static Printer print = null;
    final int fullWidth = 384;

    public void printText (String textToPrint)
    {
        this.print = Printer.getInstance();
        this.splitAndPrintText(textToPrint);
    }

    public void splitAndPrintText (String textToPrint)
    {
        String[] lines = textToPrint.split("\n");
        int numberOfLines = lines.length;

        // Texts under 50 lines go out in one call; at 50 or more they are sent in batches.
        if (numberOfLines < 50)
        {
            print.printText(textToPrint);
        } else {
            // long texts are printed in groups of 50 lines with a pause between groups
            try {
                String[] groupedLines;

                double parts = numberOfLines / (double) 50;
                // round up the result
                int partsCount = (int) Math.ceil(parts);

                groupedLines = new String[partsCount];
                for (int i = 0; i < numberOfLines; i++) {
                    int groupNo = 0;
                    groupNo = i / 50;

                    if (groupedLines[groupNo] == null) {
                        groupedLines[groupNo] = "";
                    }

                    groupedLines[groupNo] += lines[i] + "\n";
                }

                for (int i = 0; i < partsCount; i++) {
                    String groupText = groupedLines[i];
                    int textLen = groupText.length();
                    // Every line was appended with "\n", so dropping the last character removes
                    // only the group's final newline.
                    groupText = groupText.substring(0, textLen-1);
                    print.printText(groupText);
                    // The calling thread blocks 5 seconds after every group, the last one
                    // included, so 120 lines wait 15 seconds in total.
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; groups not yet sent are skipped.
                Thread.currentThread().interrupt();
            }
        }
    }
    public void print (String callback, String textToPrint, String jsonContent, Context context)
    {
        Map<?,?> jsonData = null;
        if (jsonContent != null) {
            jsonData = (Map<?, ?>) (JSONValue.parse(jsonContent));
        }

        String parsedText = PrintQRCode.parse(textToPrint, jsonData);
        // When the result of PrintQRCode.parse is not valid JSON, parse returns null and the raw
        // text without carriage returns becomes textbefore.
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

        String mobiPrintResult = "";
        // Fetched before the status check because getHardwareErrors reads this field.
        print = Printer.getInstance();
        String statusError = getHardwareErrors();

        // The error code goes into the fail JSON and nothing is printed.
        if (statusError != null) {
            mobiPrintResult = "{\"_status\":\"fail\",\"_error\":\"" + statusError + "\"}";
        } else {
            splitAndPrintText(textBefore);
            if (imageData != null) {
                print.printBitmap(imageData);
            }
            splitAndPrintText(textAfter);
            // Two blank lines end every successful job; no cut is sent.
            print.printText("\n\n");
            mobiPrintResult = "{\"_status\":\"success\"}";
        }
        BaseWebViewActivity webActivity = (BaseWebViewActivity) context;
        Utils.executeJavascript(webActivity, webActivity.getWebView(), callback + "(" + mobiPrintResult + ")");
    }
    /**
     * Scales to fit a maxImageSize square keeping the aspect ratio, enlarging small images too:
     * 768x200 with 384 gives ratio min(0.5, 1.92) = 0.5 and 384x100, while 100x50 gives ratio 3.84
     * and 384x192.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, filter);
        return newBitmap;
    }

    private Bitmap prepareBitmap(Bitmap b) {
        if (b == null) {
            return null;
        }
        int bheight;
        int bwidth;
        // After scaling the width is at most 384, so paddingLeft below is not negative.
        b = scaleDown(b, fullWidth, true);
        bheight = b.getHeight();
        bwidth = b.getWidth();
        Bitmap newImage = Bitmap.createBitmap(fullWidth, bheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        canvas.drawColor(Color.WHITE);
        int paddingLeft = (fullWidth - bwidth) / 2;
        canvas.drawBitmap(b, paddingLeft, 0, null);
        int[] pixelArray = new int[bheight * fullWidth];
        for (int x = 0; x < fullWidth; x++)
        {
            for (int y = 0; y < bheight; y++)
            {

                // Only pixels with green exactly 0 become black; the rest stay 0, fully
                // transparent, in the new bitmap.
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

    /**
     * Status -2, 0 and -1 map to error codes; any other value counts as ready and returns null.
     */
    private String getHardwareErrors () {
        int status = print.getPrinterStatus();
        String error = null;
        switch (status) {
            case -2:
                error = "PRINTER_STATUS_GET_FAILED";
                break;

            case 0:
                error = "PRINTER_STATUS_NO_PAPER";
                break;

            case -1:
                error = "PRINTER_STATUS_OVER_HEAT";
                break;
        }
        return error;
    }
}
