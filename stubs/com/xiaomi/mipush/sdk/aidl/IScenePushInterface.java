// Stand-in for the Xiaomi push SDK AIDL interface com.xiaomi.mipush.sdk.aidl.IScenePushInterface (the SDK is not served by a registry): the
// interface with the members the app calls, and a Stub that serves them in this process (asInterface
// finds a local Stub; a binder of another process is not supported and gives null).
package com.xiaomi.mipush.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.Bundle;
public interface IScenePushInterface extends IInterface {
    int getStatus() throws RemoteException;

    void registerScene(Bundle bundle, IScenePushCallback callback) throws RemoteException;

    void stopScene() throws RemoteException;

    void updateScene(int code, String data) throws RemoteException;

    void selectScene(int pid) throws RemoteException;
    abstract class Stub extends Binder implements IScenePushInterface {
        private static final String DESCRIPTOR = "com.xiaomi.mipush.sdk.aidl.IScenePushInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IScenePushInterface asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IScenePushInterface ? (IScenePushInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
