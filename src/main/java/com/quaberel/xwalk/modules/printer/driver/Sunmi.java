package com.quaberel.xwalk.modules.printer.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Base64;

import com.quaberel.xwalk.BaseWebViewActivity;
import com.quaberel.xwalk.modules.Utils;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class Sunmi {
    public static final String DELIMITER = "\r\n";

    public static final String SMALL_START = "";
    public static final String SMALL_END = "";
    public static final String BIG_START = "";
    public static final String BIG_END = "";
    public static final String CHAR_SIZE_H1 = "";
    public static final String CHAR_SIZE_H2 = "";
    public static final String CHAR_SIZE_H3 = "";
    public static final String CHAR_SIZE_H4 = "";
    public static final String CHAR_SIZE_H5 = "";
    public static final String CHAR_SIZE_H6 = "";

    public static final String BOLDSTART = "";
    public static final String BOLDEND = "";

    public static final String TEXT_SIZE = "";
    public static final String CR_RETURN = "\r";

    public static final String LINE_HEIGHT_SMALL = "";
    public static final String LINE_SPACING = "";
    public static final String LINE_SPACING_NORMAL = "\u001B2";
    public static String TEXT_ENCODING = "";
    public static String ENCODING_CODEPAGE = "18";
    public static String BEFORE_PRINT_CODE = "";
    public static String CUT = "\u001Bi";
    public static String DRAWER_KICK_OUT = "";
    public static String PRINT_FEED_LINES = "\u001Bd";


    public static final String RESET = "";
    public static final String DEFAULT_CHAR_SIZE = "\u001D!\u0000";
    public static final String SET_MARGIN = "";

    public static boolean USE_LINE_SPACING = true;

    // The print service's failure while printing text or an image, reported by print()
    static Exception serviceError;

    public static void print (final String callback, String text, String jsonData, final Context context, IWoyouService woyouService, ICallback callbackWoyou) {
        System.out.println("CALLBACK:" + callback);
        System.out.println("TEXT:" + text);
        System.out.println("JSONDATA:" + jsonData);

        serviceError = null;
        String[] texts =  text.split("<small>");

        printTextWithImages(texts[0], jsonData, woyouService, callbackWoyou);

        texts =  Arrays.copyOfRange(texts, 1, texts.length);

        String printResult = "";

        try {
            if (USE_LINE_SPACING) {
                woyouService.sendRAWData(LINE_HEIGHT_SMALL.getBytes(), callbackWoyou);
            }

            for(String  t : texts) {

                if (USE_LINE_SPACING) {
                    woyouService.sendRAWData(LINE_HEIGHT_SMALL.getBytes(), callbackWoyou);
                }
                String[] smallParts = t.split("</small>", -1);

                if (USE_LINE_SPACING) {
                woyouService.sendRAWData(LINE_SPACING_NORMAL.getBytes(), callbackWoyou);
                }

                woyouService.sendRAWData(RESET.getBytes(), callbackWoyou);

                if (USE_LINE_SPACING) {
                    woyouService.sendRAWData(DEFAULT_CHAR_SIZE.getBytes(), callbackWoyou);
                }


                printTextWithImages(smallParts[0], jsonData, woyouService, callbackWoyou);


                if (USE_LINE_SPACING) {
                 woyouService.sendRAWData(LINE_SPACING.getBytes(), callbackWoyou);
                }
                woyouService.sendRAWData(LINE_SPACING.getBytes(), callbackWoyou);

                    if (USE_LINE_SPACING) {
                        woyouService.sendRAWData(LINE_SPACING.getBytes(), callbackWoyou);
                    }

                printTextWithImages(smallParts[1], jsonData, woyouService, callbackWoyou);

                if (USE_LINE_SPACING) {
                    woyouService.sendRAWData(LINE_SPACING.getBytes(), callbackWoyou);
                }
            }

            if (USE_LINE_SPACING) {
                woyouService.sendRAWData(LINE_SPACING.getBytes(), callbackWoyou);
            }
            woyouService.sendRAWData((PRINT_FEED_LINES + '\2').getBytes(), callbackWoyou);

            if (jsonData.indexOf(SMALL_START) > -1) {
                woyouService.sendRAWData(CUT.getBytes(), callbackWoyou);
            }
            if (serviceError != null) {
                throw serviceError;
            }
                printResult = "{\"_status\":\"success\"}";

        } catch (Exception e) {
            e.printStackTrace();
            printResult = "{\"_status\":\"fail\",\"_error\":\"" + JSONValue.escape(e.toString()) + "\"}";
        }
        BaseWebViewActivity webActivity = (BaseWebViewActivity) context;
        Utils.executeJavascript(webActivity, webActivity.getWebView(), callback + "(" + printResult + ")");
    }

    static void printText (String text, IWoyouService woyouService, ICallback callbackWoyou)
    {
        try {
            if (USE_LINE_SPACING) {
            woyouService.sendRAWData(LINE_HEIGHT_SMALL.getBytes(), callbackWoyou);
            }
            woyouService.setAlignment(0, callbackWoyou);
            woyouService.printTextWithFont(text, "", 23, callbackWoyou);
        } catch (Exception e ) {
            e.printStackTrace();
            serviceError = e;
        }
    }

    static void printImage (Bitmap img, IWoyouService woyouService, ICallback callbackWoyou)
    {
        try {
            if (USE_LINE_SPACING) {
                woyouService.sendRAWData(LINE_HEIGHT_SMALL.getBytes(), callbackWoyou);
            }
            woyouService.setAlignment(1, callbackWoyou);
            woyouService.printBitmap(img, callbackWoyou);
        } catch (Exception e) {
            e.printStackTrace();
            serviceError = e;
        }
    }

    static Bitmap rotate(float degree, Bitmap bitmap, float max) {
        int bitmapWidth=bitmap.getWidth();
        int bitmapHeight=bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        matrix.postScale(max,max);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
    }

    static void printTextWithImages(String text, String jsonData, IWoyouService woyouService, ICallback callbackWoyou)
    {
        System.out.println("I got text:" + text);
        System.out.println("I got jsonData:");
        System.out.println(jsonData);
        System.out.println(jsonData.startsWith("\""));
        System.out.println(jsonData.substring(1, jsonData.length()-1));
        Map<?,?> jsonDataMap = null;
       try {
           jsonDataMap = (Map<?,?>)(JSONValue.parse( !jsonData.startsWith("\"") ? jsonData : jsonData.substring(1, jsonData.length()-1).replace("\\\"", "\"")));
       } catch (Exception e) {
           System.out.println("Json exception:"+e.toString());
       }
        System.out.println("imam json"+jsonDataMap);

        String imageMatchText = BIG_START;
        if (text.contains(BIG_START)) {
            imageMatchText = BIG_START;
        } else {
            imageMatchText = "IMG";
        }


        Pattern pattern = Pattern.compile("###:"+imageMatchText+"");
        Matcher matcher = pattern.matcher(text);
        String[] texts = text.split("###:"+imageMatchText+"");
        System.out.println("texts"+texts);
        int index = 0;
        printText(texts[index], woyouService, callbackWoyou);
        while (matcher.find()) {
            try {
                String mid = matcher.group(0).replaceAll("###", "").replaceAll(":", "");
                Map<?,?> imgmap = ((Map<?, ?>)((Map<?,?>)jsonDataMap.get("image")).get(mid));
                String imageBase64 = (String) imgmap.get("src");
                byte[] bytes = Base64.decode(imageBase64, Base64.DEFAULT);
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                // fails early when the image could not be decoded
                bm.getWidth();

                Bitmap paddedBitmap = Bitmap.createBitmap(300,200, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(paddedBitmap);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bm, 100, 0, null);


                printImage(Bitmap.createBitmap(paddedBitmap, 0, 0, paddedBitmap.getWidth(), paddedBitmap.getHeight()), woyouService, callbackWoyou);

            } catch (Exception e) {
                System.out.println("Json exception:" + e.toString());
            } finally {
                if (texts.length > ++index) {
                    printText(texts[index], woyouService, callbackWoyou);
                }
            }
        }
    }

    public static String replaceTags(String text) {
        return text
                .replace("<small>", SMALL_START).replace("</small>", SMALL_END)
                .replace("", "").replace("", "")
                .replace("", "").replace("", "").replace("", CR_RETURN)
                .replace("", "").replace("", "").replace("", "")
                .replace("", "").replace("", "").replace("", "")
                .replace("", "").replace("", "").replace("", "")
                .replace("", "").replace("", "").replace("", "")
        ;
    }
}
