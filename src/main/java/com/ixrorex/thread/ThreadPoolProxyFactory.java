package com.ixrorex.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolProxyFactory {

    private static ThreadPoolProxy normalThreadPoolProxy;

    /**
     * The shared proxy; one that was shut down is replaced, so a service created again can run
     * its tasks.
     */
    public static synchronized ThreadPoolProxy getNormalThreadPoolProxy() {
        if (normalThreadPoolProxy == null || normalThreadPoolProxy.executor.isShutdown()) {
            normalThreadPoolProxy = new ThreadPoolProxy();
        }
        return normalThreadPoolProxy;
    }

    public static class ThreadPoolProxy {
        private final ExecutorService executor = Executors.newCachedThreadPool();

        public void execute(Runnable task) {
            executor.execute(task);
        }

        public void shutdownNow() {
            executor.shutdownNow();
        }
    }
}
