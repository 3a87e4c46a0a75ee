/*
 * A base bound service that hands a remote client an IScenePushInterface binder and lets
 * subclasses supply the behaviour behind it. onBind passes onWakeUp to TaskRunner and returns the
 * same binder for every bind. registerScene passes the subclass's queryPushMessageInfo to
 * TaskRunner and relays its results to the client's callback. updateScene forwards to onCommand,
 * stopScene only logs, and selectScene kills a process through TaskRunner.
 */
package com.xiaomi.mipush.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.xiaomi.channel.commonutils.logger.PushLog;
import com.xiaomi.mipush.sdk.aidl.IScenePushCallback;
import com.xiaomi.mipush.sdk.aidl.IScenePushInterface;
import com.xiaomi.push.TaskRunner;

public abstract class BaseScenePushService extends Service {
    public static final String TAG = "BaseScenePushService";
    public static final String QUERY_PUSH_MESSAGE_ACTION = "BaseScenePushService_query_push_message";
    public static final String WAKE_UP_ACTION = "BaseScenePushService_onWakeUp";

    public final IScenePushInterface.Stub binder = new IScenePushInterface.Stub() {
        @Override
        public int getStatus() {
            // Reports the hosting process id rather than a status code.
            return Process.myPid();
        }

        @Override
        public void registerScene(final Bundle bundle, final IScenePushCallback callback) {
            TaskRunner.runTask(QUERY_PUSH_MESSAGE_ACTION, new Runnable() {
                @Override
                public void run() {
                    try {
                        // The client's callback is wrapped in a local stub that forwards each
                        // onScenePush unchanged; a RemoteException escaping queryPushMessageInfo
                        // is only logged, and other exceptions are not caught here.
                        queryPushMessageInfo(BaseScenePushService.this, bundle, new IScenePushCallback.Stub() {
                            @Override
                            public void onScenePush(int code, Bundle bundle) throws RemoteException {
                                callback.onScenePush(code, bundle);
                            }
                        });
                    } catch (RemoteException e) {
                        PushLog.logMessage(TAG + " queryPushMessageInfo exception: " + e.getMessage());
                    }
                }
            }, false);
        }

        @Override
        public void stopScene() {
            PushLog.logTagged(TAG, "heartbeat");
        }

        @Override
        public void updateScene(int code, String data) {
            // Runs inline on the binder thread that delivered the incoming call, unlike
            // registerScene, so onCommand must be thread-safe and should not block for long.
            BaseScenePushService.this.onCommand(code, data);
        }

        @Override
        public void selectScene(int pid) {
            // A non-positive pid means this process
            int myPid;
            // For example, pid 0 or -1 targets this service's own process, while 1234 targets
            // process 1234; Android only lets an app kill processes under its own uid.
            if (pid > 0) {
                myPid = pid;
            } else {
                myPid = Process.myPid();
            }
            TaskRunner.runTask("killProcess", new Runnable() {
                @Override
                public void run() {
                    Process.killProcess(myPid);
                }
            }, false);
        }
    };

    public abstract void onCommand(int code, String data);

    @Override
    public final IBinder onBind(final Intent intent) {
        TaskRunner.runTask(WAKE_UP_ACTION, new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from the subclass are logged so they do not escape the task.
                    BaseScenePushService.this.onWakeUp(intent);
                } catch (Exception e) {
                    PushLog.logMessage(BaseScenePushService.TAG + " onWakeUp exception: " + e.getMessage());
                }
            }
        }, false);
        return this.binder;
    }

    public abstract void onWakeUp(Intent intent);

    public abstract void queryPushMessageInfo(Context context, Bundle bundle, IScenePushCallback callback) throws RemoteException;
}
