// Stand-in for the Xiaomi push SDK AIDL interface com.xiaomi.push.ISubscribeRemindService (the SDK is not served by a registry): the
// interface with the members the app calls, and a Stub that serves them in this process (asInterface
// finds a local Stub; a binder of another process is not supported and gives null).
package com.xiaomi.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;
public interface ISubscribeRemindService extends IInterface {
    void subscribe(Bundle bundle, ISubscribeRemindCallback callback) throws RemoteException;

    void setRemind(Bundle bundle, ISubscribeRemindCallback callback) throws RemoteException;

    void queryRemind(Bundle bundle, ISubscribeRemindCallback callback) throws RemoteException;

    void getRemindState(Bundle bundle, ISubscribeRemindCallback callback) throws RemoteException;
    abstract class Stub extends Binder implements ISubscribeRemindService {
        private static final String DESCRIPTOR = "com.xiaomi.push.ISubscribeRemindService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISubscribeRemindService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISubscribeRemindService ? (ISubscribeRemindService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
