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

public class BixolonSPPR200II extends Printer {
    public static String BEFORE_PRINT_CODE = "";
    public static String ENCODING_CODEPAGE = "18";
    public static String TEXT_ENCODING = "Cp852";

    public final String CHAR_SIZE_H6 = "";
    public final String CHAR_SIZE_H5 = "";
    public final String CHAR_SIZE_H4 = "";
    public final String CHAR_SIZE_H3 = "";
    public final String CHAR_SIZE_H2 = "";
    public final String CHAR_SIZE_H1 = "";
    public final String DEFAULT_CHAR_SIZE = "\u001D!\u0000";
    public final String CR_RETURN = "\r"; // Used to confirm the carriage return
    public String CUT = "";
    public final String BOLDSTART = "";
    public final String BOLDEND = "";

    public String DRAWER_KICK_OUT = "";
    public final String SET_MARGIN = "";
    public final String RESET = "";
    public final String SMALL_START = "";
    public final String SMALL_END = "";
    public final String LINE_HEIGHT_SMALL = "";
    public final String BIG_START = "";
    public final String BIG_END = "";
    public String PRINT_FEED_LINES = "\u001Bd";
    public final String DELIMITER = "\r\n";
    public final String TEXT_SIZE =  "";

    public void parse() {
        retval = parse(text);
    }

    public BixolonSPPR200II(String loadedString) {
        super(loadedString);
        this.encoding = TEXT_ENCODING;
        this.delim = DELIMITER;
        parse();
    }

    public BixolonSPPR200II() {

    }

    public String parse(String inText) {
        return this.parse(inText, new HashMap<String, Object>());
    }

    public String replaceTags(String content) {
        return content.replace("<small>", this.SET_MARGIN + this.SMALL_START + this.DEFAULT_CHAR_SIZE).replace(
                "</small>",
                this.SET_MARGIN + this.SMALL_START + this.RESET).replace(
                "", "").replace("", "").replace(
                "", "").replace("", "").replace(
                "<br>", "\r").replace("", "").replace(
                "", "").replace("", "").replace(
                "", "").replace("", "").replace(
                "", "").replace("", "").replace(
                "", "").replace("", "").replace(
                "", "").replace("", "").replace(
                "", "");
    }

    /**
     * Builds the JSON print job (prefix, content, postfix) for the given text.
     *
     * @param inText text to print
     * @param data   print data holding the "parameters" map
     * @return the print job as JSON
     */
    @Override
    public String parse(String inText, Map<String, Object> data) {
        Log.w("PRINTDATA FIRST LEVEL:", data.toString());
        try {
            Log.w("PRINTDATA:", data.get("parameters").toString());
        } catch (NullPointerException e) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            String[] lines = inText.split("\n");
            int len = 0;
            for (String line : lines) {
                if (len < line.length()) {
                    len = line.length();
                }
            }
            parameters.put("", len < 35);
            parameters.put("before_print_code", "");
            parameters.put("print_feed", "1");
            parameters.put("encoding_codepage", "18");
            parameters.put("text_encoding", "Cp852");
            data.put("parameters", parameters);
        }
        String textStart = "";

        String printContent = replaceTags(inText);

        inText = PrintQRCode.parse(printContent, data);

        StringBuilder json = new StringBuilder();

        String postfix = "";

        String processParams = "";

        postfix = DELIMITER + DELIMITER + getPrintFeedLines(data);

        if (printDataExists(data)) {
            processParams = processParameters(data);
            postfix += "" + processParams + this.RESET;
            textStart = getBigText(data);
        }

        addToJson(json, "prefix", Base64.encodeToString(("" + getDataBeforePrint(data) + getEncodingCodepage(data) + TEXT_SIZE + textStart).getBytes(), Base64.NO_WRAP), false);
        addToJson(json, "content", inText, false);
        addToJson(json, "postfix", Base64.encodeToString(postfix.getBytes(), Base64.NO_WRAP), true);
        Log.d("Postfix: ", json.toString());
        setQrCodeSizeAndType(data);

        return json.toString();
    }

    private boolean printDataExists(Map<String, Object> data) {
        return data != null && data.containsKey("parameters");
    }

    private String getBigText(Map<String, Object> data) {
        Map<String, Object> parameters = (Map<String, Object>) data.get("parameters");
        Object aux = parameters.get("");
        String bigText = "";
        Log.d("", String.valueOf(aux));
        Log.d("TEXTBOOL ", "" + aux);
        if ( aux == null || aux.equals("")) {
            Log.d("TEXT IS", " SMALL SIZE");
            bigText = TEXT_SIZE;
        } else if ((Boolean) aux) {
            Log.d("TEXT IS", " DEFAULT SIZE");
            bigText = DEFAULT_CHAR_SIZE;
        } else {
            Log.d("TEXT IS", " ELSE SMALL SIZE");
            bigText = TEXT_SIZE;
        }
        return bigText;
    }

    private String getDataBeforePrint(Map<String, Object> data) {
        String before_print_code = "";
        Map<String, Object> parameters = (Map<String, Object>) data.get("parameters");
        Object aux = "";
        try {
            aux = parameters.get("before_print_code");
        } catch (NullPointerException e) {}
        if (aux != null && !aux.equals("")) {
            String[] listBef = ((String) parameters.get("before_print_code")).split(" ");
            BEFORE_PRINT_CODE = "";
            for (String value : listBef) {
                Log.d("CHAR", value);
                BEFORE_PRINT_CODE += (char) Integer.parseInt(value, 16);
            }
            Log.d("CODES0", BEFORE_PRINT_CODE);
            before_print_code = before_print_code.concat(BEFORE_PRINT_CODE);
        }
        return before_print_code;
    }

    private String getTextEncoding(Map<String, Object> data) {
        if (printDataExists(data)) {
            Map<String, Object> parameters = (Map<String, Object>) data.get("parameters");
            TEXT_ENCODING = (String) parameters.get("text_encoding");
            return TEXT_ENCODING;
        }
        return TEXT_ENCODING;

    }

    private String getEncodingCodepage(Map<String, Object> data) {
        if (printDataExists(data)) {
            Map<String, Object> parameters = (Map<String, Object>) data.get("parameters");
            if ((((String) parameters.get("encoding_codepage")).split(" ")).length > 1) {
                ENCODING_CODEPAGE = "";
                for (String val : ((String) parameters.get("encoding_codepage")).split(" ")) {
                    int intVal = Integer.parseInt(val);
                    ENCODING_CODEPAGE += (char) intVal;
                }
            } else {
                int intVal = Integer.parseInt((String) parameters.get("encoding_codepage"));
                ENCODING_CODEPAGE = "\u001Bt" + (char) intVal;
            }
            return ENCODING_CODEPAGE;
        }
        return ENCODING_CODEPAGE;
    }

    private String getPrintFeedLines(Map<String, Object> data) {
        if (printDataExists(data)) {
            Map<String, Object> parameters = (Map<String, Object>) data.get("parameters");
            int auxInt = Integer.parseInt((String) parameters.get("print_feed"));
            return this.PRINT_FEED_LINES + (char) auxInt;
        }
        return PRINT_FEED_LINES;
    }

    public String processParameters(Map<String, Object> data) {
        Map<String, Object> parameters = (Map<String, Object>) data.get("parameters");
        Object aux = parameters.get("cut_print_code");
        String processParams = "";

        if (aux != null && !aux.equals("")) {
            String[] listCut = ((String) parameters.get("cut_print_code")).split(" ");
            CUT = "";
            for (String value : listCut) {
                Log.d("CHAR", value);
                CUT += (char) Integer.parseInt(value, 16);
            }
            Log.d("CODES1", CUT);
            processParams = processParams.concat(CUT);
        }

        aux = parameters.get("drawer_kick_out_code");
        if (aux != null && !aux.equals("")) {
            DRAWER_KICK_OUT = "";
            for (String value : ((String) parameters.get("drawer_kick_out_code")).split(" ")) {
                Log.d("CHAR", value);
                DRAWER_KICK_OUT += (char) (Integer.parseInt(value, 16));
            }
            Log.d("CODES2", DRAWER_KICK_OUT);
            processParams = processParams.concat(DRAWER_KICK_OUT);
        }
        return processParams;
    }

    @Override
    public String getTextEncoding() {
        return TEXT_ENCODING;
    }

    @Override
    public List<String> getStatus(BluetoothDevice device) {
        if (device.getBluetoothClass().toString().toLowerCase().equals("")
            || device.getBluetoothClass().toString().toLowerCase().equals("")
                ) {
            List<String> responses = new LinkedList<>();
            responses.add("");
            return responses;
        }

        BluetoothSocket printSocket = null;
        Set<String> printerStatuses = new HashSet<>();

        try {
            Log.d("", "Creating socket...");
            printSocket = createAndOpenSocket(device);
            Log.d("", "Status socket opened");

            OutputStream out = printSocket.getOutputStream();
            InputStream in = (printSocket.getInputStream());

            printerStatuses = actualCheck(in, out);

        } catch (Exception e) {
            Log.e("QuaberelMO", "Printer status error", e);
            printerStatuses.add(e.getMessage());
        }
        finally {
            try {
                if(printSocket!=null){
                    printSocket.close();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // Stay in peace
                }
                Log.d("", "Print socket closed");
            } catch (IOException e) {
                Log.e("QuaberelMO", "Printer status error", e);
                printerStatuses.add("UNKNOWN");
            }
        }

        List<String> statuses = new LinkedList<>();
        statuses.addAll(printerStatuses);
        return statuses;
    }

    private Set<String> actualCheck(InputStream in, OutputStream out) {
        Set<String> printerStatuses = new HashSet<>();

        try {
            byte[] data = new byte[1024];
            byte[] cmd;
            int status;

            cmd = new byte[3];
            cmd[0] = (byte) 0x10;
            cmd[1] = (byte) 0x04;
            cmd[2] = (byte) 0x02;

            out.write(cmd);
            Thread.sleep(200);
            status = 0;
            if (in.read(data) > 0) {
                status = data[0];
            }
            Log.d("QuaberelMO", "Status = " + status);
            if(status > 0){

                if((status & 0x04) > 0){ // Cover open?
                    printerStatuses.add("COVER_OPEN");
                }
            }

            cmd = new byte[]{0x10, 0x04, 0x01};
            out.write(cmd);
            Thread.sleep(200);
            status = 0;
            if (in.read(data) > 0) {
                status = data[0];
            }
            Log.d("QuaberelMO", "Status = " + status);
            if(status > 0){

                if((status & 0x08) > 0){ // Printer off
                    printerStatuses.add("OFFLINE");
                }
            }

            cmd = new byte[]{0x10, 0x04, 0x04};
            out.write(cmd);
            Thread.sleep(200);
            status = 0;
            if (in.read(data) > 0) {
                status = data[0];
            }
            Log.d("QuaberelMO", "Printer Paper Status= " + status);

            if(status > 0) {
                if((status&0x20)+(status&0x40) > 0){
                    printerStatuses.add("PAPER_ERROR");
                }
            }

            if(printerStatuses.isEmpty()){
                printerStatuses.add("");
            }

            cmd = new byte[]{0x1D, 0x49, 0x62};
            out.write(cmd);
            Thread.sleep(200);
            status = 0;
            if (in.read(data) > 0) {
                status = data[2];
            }
            Log.d("QuaberelMO", "Printer Battery Status= " + status);

            if(status > 0) {
                if(status == 0x32){
                    printerStatuses.add("BATTERY_LOW");
                }
                else if(status == 0x33){
                    printerStatuses.add("BATTERY_CRITICAL");
                }
            }

        } catch (Exception e) {
            Log.e("QuaberelMO", "Printer status error", e);
            printerStatuses.add("UNKNOWN");
        }

        return printerStatuses;
    }

    @Override
    public List print(BluetoothDevice device, String inText, boolean checkStatus) {
        return print(device, inText, checkStatus, new HashMap<String, Object>());
    }
    @Override
    public List print(BluetoothDevice device, String inText, boolean checkStatus, PrintMod context, boolean rar) {
        this.context = context;
        return print(device, inText, checkStatus, new HashMap<String, Object>());
    }

    @Override
    public List print(BluetoothDevice device, String inText, boolean checkStatus, PrintMod context, Map<String, Object> data) {
        this.context = context;
        return print(device, inText, checkStatus, data);
    }

    public List print(BluetoothDevice device, String inText, boolean checkStatus, Map<String, Object> data)
    {
        BluetoothSocket printSocket = null;
        Set<String> printResults = new HashSet<>();
        Set<String> printerStatuses = null;

        try{
            Log.d("", "Creating socket...");
            printSocket = createAndOpenSocket(device);
            Log.d("", "Print socket opened");

            OutputStream out = printSocket.getOutputStream();
            InputStream in = printSocket.getInputStream();

            if (!device.getBluetoothClass().toString().toLowerCase().equals("") && checkStatus) {
                printerStatuses = actualCheck(in, out);

                if (!printerStatuses.contains("")) {
                    throw new StatusException();
                }
            }

            printAll(out, this.parse(inText, data), this.getTextEncoding(data));

            Log.d("Encoding:", this.TEXT_ENCODING);

            Thread.sleep(1000);

        } catch (StatusException e) {
            Log.e("QuaberelMO", "StatusException error", e);
        } catch (IOException e) {
            Log.e("QuaberelMO", "Printer status error", e);
            printResults.add("UNKNOWN_PRINT_ERROR");
        } catch (Exception e) {
            Log.e("QuaberelMO", "Printer status error", e);
            printResults.add(e.getMessage());
        }
        finally {
            try {
                if(printSocket != null) {
                    printSocket.close();
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    // Stay in peace
                }
                Log.d("", "Print socket closed");
            } catch (IOException e) {
                Log.e("QuaberelMO", "Printer status error", e);
                printResults.add("UNKNOWN_PRINT_ERROR");
            }
        }

        if(printResults.isEmpty()){
            printResults.add("DONE");
        }

        List<String> statuses = new LinkedList<>();
        // Priority goes to status
        if(printerStatuses != null && !printerStatuses.contains("")){
            statuses.addAll(printerStatuses);
        }
        else{
            statuses.addAll(printResults);
        }

        return statuses;
    }

    @Override
    protected int dotsPerLine(){
        return 384;
    }
}
