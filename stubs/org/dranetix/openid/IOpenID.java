// Stand-in for the OpenID (OAID) vendor AIDL interface org.dranetix.openid.IOpenID (not served by a registry): the
// interface (the app calls no member of it), and a Stub that serves them in this process (asInterface
// finds a local Stub; a binder of another process is not supported and gives null).
package org.dranetix.openid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenID extends IInterface {

    abstract class Stub extends Binder implements IOpenID {
        private static final String DESCRIPTOR = "org.dranetix.openid.IOpenID";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenID asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenID ? (IOpenID) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
