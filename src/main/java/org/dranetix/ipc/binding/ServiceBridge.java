package org.dranetix.ipc.binding;

import org.dranetix.openid.IOpenID;

/**
 * Shared state of one OpenID service binding: ServiceConnectionHandler sets service and notifies
 * a thread waiting on lock.
 */
public class ServiceBridge {
  public volatile IOpenID service;
  public final Object lock = new Object();
}
