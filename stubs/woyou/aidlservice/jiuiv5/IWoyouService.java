/*
 * Stand-in for the built-in print service's Binder interface (its AIDL is not served by any
 * registry here), with only the calls the app makes. asInterface serves an in-process binder,
 * such as the one of the stand-in WoyouService.
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

    String getPrinterModal() throws RemoteException;
    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;
    void setAlignment(int alignment, ICallback callback) throws RemoteException;
    void printTextWithFont(String text, String typeface, float fontSize, ICallback callback) throws RemoteException;
    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder binder) {
            // A remote binder gives null here, where generated AIDL code would wrap it in a proxy.
            return binder == null ? null : (IWoyouService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
