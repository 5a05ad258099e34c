package com.quaberel.xwalk.modules.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.simple.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Turns the receipt's QR line ###QRCODE:<data>### into a drawn QR image for printers that print
 * text and bitmaps only: the result is {"textbefore":..,"image":<base64 PNG>,"textafter":..}.
 * Text without a QR line comes back unchanged, and so does an ESC/POS job (its data carries
 * "parameters"): those printers draw the QR code themselves (Printer.writeQrCode).
 */
public class PrintQRCode {
    private static final String START = "###QRCODE:";
    private static final String END = "###";
    private static final int SIZE = 200;

    public static String parse(String text, Map<?, ?> data) {
        int start = text.indexOf(START);
        // END is searched after START so the opening ### is not taken as the end. Only the first
        // QR line is drawn; later ones stay in textafter.
        int end = start < 0 ? -1 : text.indexOf(END, start + START.length());
        // Text without a closing ### comes back unchanged.
        if (end < 0 || (data != null && data.containsKey("parameters"))) {
            return text;
        }
        try {
            // The SIZE by SIZE matrix includes the white quiet zone.
            BitMatrix matrix = new QRCodeWriter().encode(text.substring(start + START.length(), end), BarcodeFormat.QR_CODE, SIZE, SIZE);
            Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < SIZE; x++) {
                for (int y = 0; y < SIZE; y++) {
                    // BitMatrix.get takes column then row, matching setPixel.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            JSONObject result = new JSONObject();
            result.put("textbefore", text.substring(0, start));
            // NO_WRAP keeps the base64 on one line inside the JSON.
            result.put("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            result.put("textafter", text.substring(end + END.length()));
            return result.toJSONString();
        } catch (WriterException e) {
            // Data the encoder rejects, such as too much for a QR code, leaves the text as it was.
            return text;
        }
    }
}
