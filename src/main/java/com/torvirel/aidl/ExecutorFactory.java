/*
 * Runs tasks on one process-wide pool of ten threads that is created when the class loads and is
 * never shut down here; a null task is silently ignored.
 */
package com.torvirel.aidl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorFactory {
    private static ExecutorService EXCUTOR_THREAD_POOL = Executors.newFixedThreadPool(10);

    private ExecutorFactory() {

    }
    public static void executeThread(Runnable runnable) {
        if (runnable != null) {
            EXCUTOR_THREAD_POOL.execute(runnable);
        }
    }

}
