// Stand-in for the RTC engine's external video input service interface (a media engine with
// Android-native libraries): the bound service's binder, handed an input type and its intent.
package io.agora.advancedvideo.externvideosource;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IExternalVideoInputService extends IInterface {

    void setExternalVideoInput(int type, Intent intent) throws RemoteException;

    /** The service's own side: a local binder that is the interface itself. */
    abstract class Stub extends Binder implements IExternalVideoInputService {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
