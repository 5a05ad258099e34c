/*
 * Turns marked-up receipt text and an optional "parameters" map into a three-part print payload,
 * then sends it to a Bluetooth printer, optionally querying printer status first. parse fills in
 * default parameters when none exist. It builds a prefix from the pre-print code, code-page
 * selection and text-size string, a content part from PrintQRCode.parse, and a postfix from line
 * breaks, a feed command, and cut and drawer codes. print opens a socket, runs actualCheck when
 * asked, sends the parsed data with the encoding read from the same map, and closes the socket.
 * Static fields keep the last pre-print code, code page and text encoding across calls and
 * instances.
 */
package com.quaberel.xwalk.modules.printer.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;
import android.util.Log;

import com.quaberel.xwalk.modules.printer.PrintMod;
import com.quaberel.xwalk.modules.printer.Printer;
import com.quaberel.xwalk.modules.utils.PrintQRCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericDriver extends Printer {

    /**
     * Static, so every instance shares these; each parse that carries the matching parameter
     * overwrites them, and later calls without parameters reuse the last values.
     */
    public static String BEFORE_PRINT_CODE = "";
    public static String ENCODING_CODEPAGE = "18";
    public static String TEXT_ENCODING = "Cp852";

    public GenericDriver() {
    }

    /**
     * The encoding and delimiter must be set before parse runs, since parse stores its result in
     * retval straight from the constructor.
     */
    public GenericDriver(String text) {
        super(text);
        this.encoding = TEXT_ENCODING;
        this.delim =  DELIMITER;
        parse();
    }

    public void parse() {
        retval = parse(text);
    }

    public String parse(String text) {
        return parse(text, new HashMap<String, Object>());
    }

    public String replaceTags(String input) {
        // Replacements run in chain order; <br> becomes a bare carriage return, not the full
        // DELIMITER.
        return input.replace("<small>","")
                .replace("</small>","")
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("<br>",CR_RETURN)
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("","")
                .replace("","");
    }

    @Override
    public String parse(String text, Map<String, Object> whole) {
        // whole must be non-null: toString here runs outside the try and would throw first.
        Log.w("PRINTDATA FIRST LEVEL:", whole.toString());
        try
        {
            // A missing "parameters" key, or one mapped to null, makes get return null and
            // toString throw, which selects the default branch below; put then replaces any null
            // entry.
            Log.w("PRINTDATA:" , whole.get("parameters").toString());
        }
        catch (NullPointerException npe)
        {
            // No parameters given: build defaults, short lines get the default text size
            Map<String,Object> params = new HashMap<String, Object>();
            int longestChars = 0;
            for(String row : text.split("\n"))
            {
                if(longestChars < row.length())
                {
                    longestChars = row.length();
                }

            }
            // Example: rows "abc" and "abcdefgh" give longestChars 8, and 8 < 35 stores true; any
            // row of 35 or more characters stores false.
            boolean textSize = longestChars < 35;
            params.put(TEXT_SIZE, textSize);
            params.put("before_print_code","");
            params.put("print_feed","1");
            params.put("encoding_codepage","18");
            params.put("text_encoding","Cp852");
            whole.put("parameters",params);
        }

        StringBuilder data = new StringBuilder();


        // Tags are replaced before PrintQRCode.parse sees the text, so it gets carriage returns
        // instead of <br>.
        String content = PrintQRCode.parse(this.replaceTags(text),whole);
        // Postfix order is two CR LF pairs, then the feed command, then any cut and drawer codes
        // appended below.
        String postfix = this.DELIMITER+this.DELIMITER+this.getPrintFeedLines(whole);
        String prefix = "";
        // After the block above the key is always present, so this branch runs on every call;
        // provided parameters must also hold print_feed and encoding_codepage as numeric strings,
        // or Integer.parseInt fails.
        if(printDataExists(whole)){

            postfix += ""+this.processParameters(whole)+"";
            prefix += this.getBigText(whole);

        }
        // Prefix order matters to the printer: pre-print bytes first, then code-page selection,
        // then the text-size string.
        String dataToAppend = this.getDataBeforePrint(whole)+ this.getEncodingCodepage(whole) + prefix;

        // getBytes uses the platform default charset; NO_WRAP keeps the Base64 text on one line
        // with no line breaks.
        String before = Base64.encodeToString(dataToAppend.getBytes(), Base64.NO_WRAP);
        // The payload fields go in order prefix, content, postfix; only the final call passes
        // true.
        addToJson(data, "prefix", before, false);
        addToJson(data, "content", content, false);
        addToJson(data, "postfix", Base64.encodeToString(postfix.getBytes(), Base64.NO_WRAP), true);

        Log.d("Postfix: ", data.toString());
        this.setQrCodeSizeAndType(whole);
        return data.toString();
    }

    public boolean printDataExists(Map<String, Object> whole){
        return whole != null && whole.containsKey("parameters");
    }

    public String getBigText(Map<String, Object> whole){
        String bigText = "";

        Map<String, Object> printData = (Map<String, Object>) whole.get("parameters");
        Object textBool = printData.get(TEXT_SIZE);
        Log.d(TEXT_SIZE,String.valueOf(textBool));
        Log.d("TEXTBOOL ", textBool + "");
        if (textBool == null || textBool.equals("")) {
            Log.d("TEXT IS" , " SMALL SIZE");
        }
        else {
            if((Boolean) textBool){
                bigText = "";
                Log.d("TEXT IS" , " DEFAULT SIZE");
            } else {
                Log.d("TEXT IS" , " ELSE SMALL SIZE");
            }
        }
        return bigText;
    }

    public String getDataBeforePrint(Map<String, Object> whole){
        Map<String, Object> printData = (Map<String, Object>) whole.get("parameters");
        String data = "";
        Object beforePrint;
        try
        {
            // The catch covers a null parameters map, which leaves beforePrint empty so nothing is
            // prepended.
            beforePrint = printData.get("before_print_code");
        } catch (NullPointerException e)
        {
            beforePrint = "";
        }
        if (beforePrint != null && !beforePrint.equals("")) {
            BEFORE_PRINT_CODE = "";
            // Each space-separated token is read as hex, one char per token; example "1B 40" gives
            // chars 0x1B and 0x40. The stored value must be a String.
            String[] allChars = ((String) printData.get("before_print_code")).split(" ");
            for (String c : allChars) {
                Log.d("CHAR", c);
                BEFORE_PRINT_CODE += (char) Integer.parseInt(c, 16);
            }
            Log.d("CODES0", BEFORE_PRINT_CODE);
            data += "" + BEFORE_PRINT_CODE;
        }
        return data;
    }

    public String getTextEncoding(Map<String, Object> whole){
        if(printDataExists(whole)){
            Map<String, Object> printData = (Map<String, Object>) whole.get("parameters");
            // Also overwrites the static TEXT_ENCODING, which print later logs and the no-argument
            // getTextEncoding returns.
            return TEXT_ENCODING = (String) printData.get("text_encoding");

        }
        else return TEXT_ENCODING;
    }

    public String getEncodingCodepage(Map<String, Object> whole){
        if(printDataExists(whole)){
            Map<String, Object> printData = (Map<String, Object>) whole.get("parameters");
            String[] pages = ((String)printData.get("encoding_codepage")).split(" ");
            // Several tokens are read as decimal and used as the whole command, e.g. "1 2" gives
            // chars 1 and 2; a single token such as "18" becomes ESC 't' followed by char 18.
            if (pages.length > 1){
                ENCODING_CODEPAGE = "";
                for (String code : pages){
                    ENCODING_CODEPAGE += (char) Integer.parseInt(code);
                }
            }
            else {
                ENCODING_CODEPAGE = "\u001Bt"+(char) Integer.parseInt((String) printData.get("encoding_codepage"));
            }
            return ENCODING_CODEPAGE;
        }
        else return ENCODING_CODEPAGE;
    }

    public String getPrintFeedLines(Map<String, Object> whole){
        if (printDataExists(whole)){
            Map<String, Object> printData = (Map<String, Object>) whole.get("parameters");
            // Example: print_feed "1" yields ESC 'd' plus char 1; without parameters only the bare
            // ESC 'd' is returned.
            return PRINT_FEED_LINES + (char) Integer.parseInt((String) printData.get("print_feed"));
        }
        return PRINT_FEED_LINES;
    }

    public String processParameters(Map<String, Object> whole) {

        String data = "";

        Map<String, Object> printData = (Map<String, Object>) whole.get("parameters");
        Object cutPrintCode = printData.get("cut_print_code");
        Object drawerKickOutCode = printData.get("drawer_kick_out_code");

        // Cut codes are appended before drawer codes; both use space-separated hex tokens, e.g.
        // "1D 56 00" gives three chars, and overwrite the instance fields CUT and DRAWER_KICK_OUT.
        if (cutPrintCode != null && !cutPrintCode.equals("")) {
            CUT = "";
            String[] allChars = ((String) printData.get("cut_print_code")).split(" ");
            for (String c : allChars) {
                Log.d("CHAR", c);
                CUT += (char) Integer.parseInt(c, 16);
            }
            Log.d("CODES1", CUT);
            data += "" + CUT;
        }

        if (drawerKickOutCode != null && !drawerKickOutCode.equals("")) {

            DRAWER_KICK_OUT = "";

            for (String c : ((String) printData.get("drawer_kick_out_code")).split(" ")) {
                Log.d("CHAR", c);
                DRAWER_KICK_OUT += (char) Integer.parseInt(c, 16);
            }
            Log.d("CODES2", DRAWER_KICK_OUT);
            data += "" + DRAWER_KICK_OUT;
        }
        return data;
    }
    public final String CHAR_SIZE_H6 = "";
    public final String CHAR_SIZE_H5 = "";
    public final String CHAR_SIZE_H4 = "";
    public final String CHAR_SIZE_H3 = "";
    public final String CHAR_SIZE_H2 = "";
    public final String CHAR_SIZE_H1 = "";
    public final String DEFAULT_CHAR_SIZE = "";
    public final String CR_RETURN = "\r";
    public String CUT = "";
    public final String BOLDSTART = "";
    public final String BOLDEND = "";
    public String DRAWER_KICK_OUT = "";
    public  final String SET_MARGIN = "";
    public final String RESET = "";
    public final String SMALL_START = "";
    public final String SMALL_END = "";
    public final String LINE_HEIGHT_SMALL = "";
    public final String BIG_START = "";
    public  final String BIG_END = "";
    /**
     * Base feed command; getPrintFeedLines appends the line count as one char.
     */
    public String PRINT_FEED_LINES = "\u001Bd";
    /**
     * Used for the two line breaks that open every postfix.
     */
    public final String DELIMITER = "\r\n";

    // Parameter key for the flag telling whether the default text size is used
    public final String TEXT_SIZE = "";


    /**
     * Returns the static value, so it reflects whichever map getTextEncoding(whole) read last.
     */
    @Override
    public String getTextEncoding() {
        return TEXT_ENCODING;
    }

    @Override
    public List<String> getStatus(BluetoothDevice device) {
        // The status query runs only when the lowercased Bluetooth class string passes both
        // comparisons; otherwise a one-entry list is returned without opening a socket.
        if(
            !device.getBluetoothClass().toString().toLowerCase().equals("") &&
            !device.getBluetoothClass().toString().toLowerCase().equals("")
        ) {
            Set<String> statuses = new HashSet<String>();

            BluetoothSocket socket = null;
            try {

                Log.d("", "Creating socket...");
                socket = this.createAndOpenSocket(device);

                Log.d("", "Status socket opened");

                OutputStream printerOutputStream = socket.getOutputStream();
                InputStream printerInputStream = socket.getInputStream();
                // actualCheck catches its own exceptions, so the catch below mainly sees socket
                // creation and stream errors, adding the exception message as a status.
                statuses = actualCheck(printerInputStream, printerOutputStream);
            } catch (Exception e) {
                Log.e("QuaberelMO", "Printer status error", e);
                statuses.add(e.getMessage());
            } finally {
                // Closing happens whether or not the check failed; the one-second sleep follows a
                // successful close.
                try {
                    if (socket != null) {
                        socket.close();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        //Empty
                    }
                    Log.d("", "Print socket closed");
                } catch (IOException e) {
                    Log.e("QuaberelMO", "Printer status error", e);
                    statuses.add("UNKNOWN");
                }
            }
            List<String> retval = new LinkedList<String>();
            retval.addAll(statuses);
            return retval;
        } else {
            List<String> retval = new LinkedList<String>();
            retval.add("");
            return retval;
        }
    }

    /**
     * Sends three real-time status queries and then a battery query over the same open streams,
     * waiting 200 ms after each write before one read into a shared reply buffer; only the first
     * reply byte of each status query is tested.
     */
    public Set<String> actualCheck(InputStream printerInputStream, OutputStream printerOutputStream) {
        Set<String> statuses = new HashSet<String>();
        try {
            byte[] replyBuffer = new byte[1024];
            byte short_status = 0x00;
            byte battery_status = 0x00;

            //COVER OPEN STATUS
            byte[] sendBuffer = new byte[]{0x10, 0x04, 0x02};
            printerOutputStream.write(sendBuffer);
            Thread.sleep(200);
            int readBytesPS = printerInputStream.read(replyBuffer);
            // A read of zero bytes, or -1 at end of stream, counts as status 0, so no flag is
            // added.
            short_status = readBytesPS > 0 ? replyBuffer[0] : (byte)0;
            Log.d("QuaberelMO", "Status = " + short_status);
            // The byte is signed, so a reply with bit 7 set is negative and its flags are ignored;
            // example 0x04 gives 0x04 & 0x04 > 0, so COVER_OPEN.
            if (short_status > 0 && (short_status & 0x04) > 0) {
                statuses.add("COVER_OPEN");
            }

            //OFFLINE STATUS
            sendBuffer = new byte[]{0x10, 0x04, 0x01};
            printerOutputStream.write(sendBuffer);
            Thread.sleep(200);
            readBytesPS = printerInputStream.read(replyBuffer);
            short_status = readBytesPS > 0 ? replyBuffer[0] : (byte)0;
            Log.d("QuaberelMO", "Status = " + short_status);
            if (short_status > 0 && (short_status & 0x08) > 0) {
                statuses.add("OFFLINE");
            }

            //PAPER PROBLEM STATUS
            sendBuffer = new byte[]{0x10, 0x04, 0x04};
            printerOutputStream.write(sendBuffer);
            Thread.sleep(200);
            readBytesPS = printerInputStream.read(replyBuffer);
            short_status = readBytesPS > 0 ? replyBuffer[0] : (byte)0;
            Log.d("QuaberelMO", "Printer Paper Status= " + short_status);
            // Either bit signals paper trouble: reply 0x20, 0x40 or 0x60 adds PAPER_ERROR, while
            // 0x12 adds nothing.
            if (short_status > 0 &&
                ( (short_status & 0x20) + (short_status & 0x40) ) > 0
            ) {
                statuses.add("PAPER_ERROR");
            }

            // The placeholder entry marks "no cover, offline or paper flag"; print checks for it,
            // and it is added before the battery query, so battery warnings can appear alongside
            // it.
            if(statuses.isEmpty()){
                statuses.add("");
            }

            //BATTERY STATUS
            sendBuffer = new byte[]{0x1D, 0x49, 0x62};

            printerOutputStream.write(sendBuffer);
            Thread.sleep(200);
            readBytesPS = printerInputStream.read(replyBuffer);
            // The battery value is taken from the third reply byte, not the first.
            battery_status = readBytesPS > 0 ? replyBuffer[2] : (byte)0;
            Log.d("QuaberelMO", "Printer Battery Status= " + battery_status);
            if (battery_status > 0) {
                if (battery_status == 0x32) {
                    statuses.add("BATTERY_LOW");
                } else if (battery_status == 0x33) {
                    statuses.add("BATTERY_CRITICAL");
                }
            }

        } catch (Exception e) {
            Log.e("QuaberelMO", "Printer status error", e);
            statuses.add("UNKNOWN");
        }
        return statuses;
    }

    @Override
    public List print(BluetoothDevice device, String text, boolean check_status) {
        return this.print(device, text, check_status, new HashMap<String, Object>());
    }

    @Override
    public List print(BluetoothDevice device, String text, boolean check_status, PrintMod context, boolean formatted) {
        this.context = context;
        return this.print(device, text, check_status, new HashMap<String, Object>());
    }


    @Override
    public List print(BluetoothDevice device, String text, boolean check_status, PrintMod context, Map<String, Object> whole) {
        this.context = context;
        return print(device, text, check_status, whole);
    }

    /**
     * Returns printer problems when the status check finds any, otherwise DONE or the errors met
     * while printing.
     */
    public List print(BluetoothDevice device, String text, boolean check_status, Map<String, Object> whole) {
        Set<String> printerStatus = null;
        Set<String> statuses = new HashSet<String>();
        BluetoothSocket socket = null;
        try {
            Log.d("", "Creating socket...");
            socket = createAndOpenSocket(device);

            Log.d("", "Print socket opened");

            OutputStream printerOutputStream = socket.getOutputStream();
            InputStream printerInputStream = socket.getInputStream();

            // Status is not checked for this device class
            if(device.getBluetoothClass().toString().toLowerCase().equals("")) {
                check_status = false;
            }
            printerStatus = check_status ? this.actualCheck(printerInputStream, printerOutputStream) : null;
            // Any set lacking the placeholder holds a problem, so printing is skipped.
            if(check_status && !printerStatus.contains("")) {
                throw new StatusException();
            }

            // Arguments evaluate left to right, so parse inserts any default parameters into whole
            // before getTextEncoding(whole) reads them.
            printAll(printerOutputStream, parse(text, whole), this.getTextEncoding(whole));

            Log.d("Encoding:", TEXT_ENCODING);

            Thread.sleep(1000);
        }
        catch (Printer.StatusException e) {
            Log.e("QuaberelMO", "StatusException error", e);
        }
        catch (IOException e) {
            Log.e("QuaberelMO", "Printer status error", e);
            statuses.add("UNKNOWN_PRINT_ERROR");
        }
        catch (Exception e) {
            Log.e("QuaberelMO", "Printer status error", e);
            statuses.add(e.getMessage());
        }
        finally {
            try {
                if (socket != null) {
                    socket.close();
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    //Empty
                }
                Log.d("", "Print socket closed");
            }
            catch (IOException e) {
                Log.e("QuaberelMO", "Printer status error", e);
                if (printerStatus != null) {
                    printerStatus.add("UNKNOWN_PRINT_ERROR");
                } else {
                    statuses.add("UNKNOWN_PRINT_ERROR");
                }
            }
            if (statuses.isEmpty()) {
                statuses.add("DONE");
            }

        }

        List<String> retval = new LinkedList<String>();
        // Example: a cover-open reply gives printerStatus {COVER_OPEN}, nothing is printed, and
        // the list [COVER_OPEN] is returned.
        if (printerStatus != null && !printerStatus.contains("")) {
            retval.addAll(printerStatus);
        }
        else {
            retval.addAll(statuses);
        }
        return retval;
    }

    @Override
    protected int dotsPerLine() {
        // Fixed printable width in dots reported to the base class.
        return 384;
    }
}
