/*
 * Maps a numeric backend code to a Printer driver wrapping the given text: 2 gives ZebraRW420, 4
 * gives GenericDriver, and any other code returns null, which callers must handle.
 */
package com.quaberel.xwalk.modules.printer;

import com.quaberel.xwalk.modules.printer.driver.GenericDriver;
import com.quaberel.xwalk.modules.printer.driver.ZebraRW420;

public class PrinterFactory {
    public Printer getPrinter(int printerBackendCode, String text){

        if(printerBackendCode == 2){
            return new ZebraRW420(text);
        }else if(printerBackendCode == 4){
            return new GenericDriver(text);
        }else{
            return null;
        }

    }
}
