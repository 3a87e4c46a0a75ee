/*
 * A client helper that binds to the remote subscribe-remind service in the com.xiaomi.xmsf
 * package, makes one call on it and hands back one result. Each public operation wraps its AIDL
 * call in a RemoteCall and passes it to bindRemindService, which checks support, binds, invokes
 * the call and unbinds once a result is in. Support is read from a metadata flag on that package.
 * Failures before or during binding are reported at once on the caller's thread. Results reached
 * after connecting are posted to the main looper through a lazily created shared Handler, and only
 * the first one is delivered.
 */
package com.xiaomi.mipush.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.xiaomi.channel.commonutils.logger.PushLog;
import com.xiaomi.push.ISubscribeRemindCallback;
import com.xiaomi.push.ISubscribeRemindService;

public class SubscribeRemindManager {
    public static int CODE_NOT_SUPPORTED = -100;
    public static int CODE_SERVICE_ERROR = -900;
    /**
     * Has no initializer, so it holds the int default of 0.
     */
    public static int CODE_SUCCESS;
    public static int CODE_ERROR_200 = -200;
    public static int CODE_ERROR_300 = -300;
    public static int CODE_ERROR_400 = -400;
    public static int CODE_ERROR_500 = -500;
    public static int CODE_ERROR_600 = -600;
    public static int CODE_ERROR_700 = -700;
    public static int CODE_ERROR_800 = -800;
    /**
     * Volatile so the double-checked locking in getMainHandler publishes a fully built Handler to
     * other threads.
     */
    public static volatile Handler mainHandler;

    public interface Callback {
        void onResult(int code, Bundle bundle);
    }

    public interface RemoteCall {
        /**
         * Implementations pass the callback to the remote call; it is the only path by which a
         * successful result reaches the caller.
         */
        void invoke(ISubscribeRemindService service, Callback callback) throws RemoteException;
    }

    public static void bindRemindService(final Context context, final Callback callback, final RemoteCall remoteCall) {
        try {
            // An unsupported or missing service package gives CODE_NOT_SUPPORTED at once on the
            // caller's thread, without binding.
            if (!isSubscribeRemindSupported(context)) {
                callback.onResult(CODE_NOT_SUPPORTED, null);
                return;
            }
            Intent intent = new Intent();
            intent.setPackage("com.xiaomi.xmsf");
            intent.setAction("com.xiaomi.xms.subscribeRemindService");
            // Flag 1 is Context.BIND_AUTO_CREATE, so the remote service is started if it is not
            // running.
            if (!context.bindService(intent, new ServiceConnection() {
                // Read and written only inside runnables posted to the main looper, so it needs no
                // locking.
                private boolean resultDelivered = false;

                // Delivers only the first result on the main thread, then unbinds
                private void notifyResult(final int code, final Bundle bundle) {
                    SubscribeRemindManager.post(new Runnable() {
                        @Override
                        public void run() {
                            // Several paths can report for one bind, e.g. a remote result followed
                            // by onServiceDisconnected; only the first reaches the caller and the
                            // rest are dropped.
                            if (!resultDelivered) {
                                resultDelivered = true;
                                callback.onResult(code, bundle);
                                unbind();
                            }
                        }
                    });
                }

                private void unbind() {
                    try {
                        // A second unbind on an already unbound connection throws
                        // IllegalArgumentException, which is swallowed, so every path may call
                        // this freely.
                        context.unbindService(this);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    try {
                        ISubscribeRemindService service = ISubscribeRemindService.Stub.asInterface(iBinder);
                        // The remote result arrives on a binder thread; notifyResult moves it onto
                        // the main thread.
                        remoteCall.invoke(service, new Callback() {
                            @Override
                            public void onResult(int code, Bundle bundle) {
                                notifyResult(code, bundle);
                            }
                        });
                    } catch (Exception e) {
                        // If the call cannot be made, the connection is released and
                        // CODE_SERVICE_ERROR is reported.
                        unbind();
                        notifyResult(SubscribeRemindManager.CODE_SERVICE_ERROR, null);
                    }
                    try {
                        // Registered after invoke, so a remote process that dies before answering
                        // still yields CODE_SERVICE_ERROR; if a result was already delivered, this
                        // report is ignored.
                        iBinder.linkToDeath(new IBinder.DeathRecipient() {
                            @Override
                            public void binderDied() {
                                iBinder.unlinkToDeath(this, 0);
                                notifyResult(SubscribeRemindManager.CODE_SERVICE_ERROR, null);
                                unbind();
                            }
                        }, 0);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    notifyResult(SubscribeRemindManager.CODE_SERVICE_ERROR, null);
                    unbind();
                }
            }, 1)) {
                // bindService returning false means the service could not be found or bound,
                // reported as CODE_SERVICE_ERROR on the caller's thread.
                callback.onResult(CODE_SERVICE_ERROR, null);
            }
        } catch (Exception e) {
            // Covers exceptions raised while checking support or binding, such as a
            // SecurityException from bindService.
            PushLog.logThrowable(e);
            callback.onResult(CODE_SERVICE_ERROR, null);
        }
    }

    public static Handler getMainHandler() {
        // Fast path with no lock once the Handler exists; the synchronized re-check stops two
        // threads from each creating one.
        if (mainHandler != null) {
            return mainHandler;
        }
        synchronized (SubscribeRemindManager.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        return mainHandler;
    }

    public static boolean getMetaDataBoolean(Context context, String key) {
        try {
            // 128 is PackageManager.GET_META_DATA; a missing package, absent metadata or absent
            // key all give false.
            return context.getPackageManager().getApplicationInfo("com.xiaomi.xmsf", 128).metaData.getBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }

    public static void getRemindState(Context context, final Bundle bundle, Callback callback) {
        // The callback passed to invoke is the connection's own wrapper, not the caller's, so the
        // remote answer goes through the first-result guard and main-thread posting.
        bindRemindService(context, callback, new RemoteCall() {
            @Override
            public void invoke(ISubscribeRemindService service, final Callback callback) throws RemoteException {
                service.getRemindState(bundle, new ISubscribeRemindCallback.Stub() {
                    @Override
                    public void onRemindResult(int code, Bundle bundle) {
                        callback.onResult(code, bundle);
                    }
                });
            }
        });
    }

    public static boolean isSubscribeRemindSupported(Context context) {
        return getMetaDataBoolean(context, "supportSubscribeRemind");
    }

    /**
     * Alias for runOnMainThread.
     */
    public static void post(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void queryRemind(Context context, final Bundle bundle, Callback callback) {
        bindRemindService(context, callback, new RemoteCall() {
            @Override
            public void invoke(ISubscribeRemindService service, final Callback callback) throws RemoteException {
                service.queryRemind(bundle, new ISubscribeRemindCallback.Stub() {
                    @Override
                    public void onRemindResult(int code, Bundle bundle) {
                        callback.onResult(code, bundle);
                    }
                });
            }
        });
    }

    public static void runOnMainThread(Runnable runnable) {
        // Always queues the runnable, even when already on the main thread, so it runs after the
        // current message finishes.
        getMainHandler().post(runnable);
    }

    public static void setRemind(Context context, final Bundle bundle, Callback callback) {
        bindRemindService(context, callback, new RemoteCall() {
            @Override
            public void invoke(ISubscribeRemindService service, final Callback callback) throws RemoteException {
                service.setRemind(bundle, new ISubscribeRemindCallback.Stub() {
                    @Override
                    public void onRemindResult(int code, Bundle bundle) {
                        callback.onResult(code, bundle);
                    }
                });
            }
        });
    }

    public static void subscribe(Context context, final Bundle bundle, Callback callback) {
        bindRemindService(context, callback, new RemoteCall() {
            @Override
            public void invoke(ISubscribeRemindService service, final Callback callback) throws RemoteException {
                service.subscribe(bundle, new ISubscribeRemindCallback.Stub() {
                    @Override
                    public void onRemindResult(int code, Bundle bundle) {
                        callback.onResult(code, bundle);
                    }
                });
            }
        });
    }
}
