package cn.jaltevex.wtandroidjar;

import java.io.IOException;

/**
 * Cash drawer on the printer's port: DRW_Open writes the ESC/POS kick ESC p 0 25 250
 * (pin 2, 50 ms on, 500 ms off) to the device.
 */
public class Drw {
    private ComIO comio;

    public Drw(String devPath) {
        comio = new ComIO(devPath);
    }

    public boolean DRW_Open() {
        // 0x19 and 0xFA are 25 and 250; in 2 ms units they give the 50 ms pulse and the 500 ms
        // pause.
        byte buffer[] = { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA };
        try {
            comio.write(buffer);
            return true;
        } catch (IOException e) {
            // A failed write is reported as false, not thrown.
            e.printStackTrace();
            return false;
        }
    }
}
