package org.dranetix.ipc.binding;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import org.dranetix.openid.IOpenID;

public class ServiceConnectionHandler implements ServiceConnection {

  public final ServiceBridge bridge;

  public ServiceConnectionHandler(ServiceBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
    /* This is called when the connection with the service has been
     * established, giving us the object we can use to interact with the
     * service. We are communicating with our service through an IDL
     * interface, so get a client-side representation of that from the raw
     * service object.
     */
    bridge.service = IOpenID.Stub.asInterface(service);

    // Wake the thread waiting for the binding to complete.
    synchronized (bridge.lock) {
      // Wakes only one thread waiting on the lock; bridge.service is assigned before this, so the
      // woken thread finds it set.
      bridge.lock.notify();
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    // Cleared so callers can tell the binding was lost; only onServiceConnected sets it again.
    bridge.service = null;
  }

}
