// Stand-in for the Xiaomi push SDK task runner (com.xiaomi.push.TaskRunner): the SDK is not served by a
// registry. Runs each task on one background thread, in the order given.
package com.xiaomi.push;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskRunner {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "MiPushTaskRunner");
        thread.setDaemon(true);
        return thread;
    });

    private TaskRunner() {
    }

    /**
     * @param name   task name (for logs only)
     * @param task   work to run
     * @param urgent not used: every task runs in order on the same thread
     */
    public static void runTask(String name, Runnable task, boolean urgent) {
        EXECUTOR.execute(task);
    }
}
