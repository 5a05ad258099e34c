/*
 * Stand-in for the built-in print service (a device's system service, not available here). It
 * keeps every command it is sent, in order, as raw bytes, text or bitmaps, so a run can read what
 * was printed, and reports each call as done to the callback. While a run sets failText, the
 * service fails to print text.
 */
package woyou.aidlservice.jiuiv5;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class WoyouService extends Service {
    public static final List<Object> received = new ArrayList<>();
    public static boolean failText;

    private final IWoyouService.Stub binder = new IWoyouService.Stub() {
        @Override
        public String getPrinterModal() {
            return "stand-in";
        }

        @Override
        public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
            done(data, callback);
        }

        @Override
        public void setAlignment(int alignment, ICallback callback) throws RemoteException {
            done("align:" + alignment, callback);
        }

        @Override
        public void printTextWithFont(String text, String typeface, float fontSize, ICallback callback) throws RemoteException {
            if (failText) {
                throw new RemoteException("print service lost");
            }
            done(text, callback);
        }

        @Override
        public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
            done(bitmap, callback);
        }
    };

    private static void done(Object item, ICallback callback) throws RemoteException {
        received.add(item);
        if (callback != null) {
            callback.onRunResult(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
