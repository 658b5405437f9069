package com.torvirel.aidl;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Waiting for work that the app does on its own threads. */
public final class Waits {
    private Waits() {
    }

    /** Polls condition (running the main looper between polls) until true or timeoutMs passed. */
    public static boolean until(long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
