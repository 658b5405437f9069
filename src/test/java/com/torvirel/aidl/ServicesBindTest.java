/*
 * Binds every service class through Clients and checks the model and version each reports. It also
 * calls the unbind and task-removed callbacks of PDA3502AIDLService directly. Finally it binds
 * CommonAIDLService again right after closing one and expects no uncaught throwable on any thread.
 * That last test times the second bind from outside: it counts log lines to see a printer-check
 * round begin, and scans thread stacks to see whether that check still runs. Meanwhile a helper
 * thread holds the ScreenControl class lock.
 */
package com.torvirel.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;

import com.ixrorex.provider.impl.ScreenControl;
import com.torvirel.aidl.service.CommonAIDLService;
import com.torvirel.aidl.service.PDA3501AIDLService;
import com.torvirel.aidl.service.PDA3502AIDLService;
import com.torvirel.aidl.service.PDA3503AIDLService;
import com.torvirel.aidl.service.PDA3504AIDLService;
import com.torvirel.aidl.service.PDA3505AIDLService;
import com.torvirel.aidl.service.PDA3506AIDLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesBindTest {

    @Test
    public void eachServiceBindsAndAnswersItsModelAndVersion() throws Exception {
        // Parallel to models: entry i of one is checked against entry i of the other, so both
        // arrays change together. The common service is expected to report 888.
        Class<?>[] services = {CommonAIDLService.class, PDA3501AIDLService.class, PDA3502AIDLService.class,
                PDA3503AIDLService.class, PDA3504AIDLService.class, PDA3505AIDLService.class,
                PDA3506AIDLService.class};
        int[] models = {888, 3501, 3502, 3503, 3504, 3505, 3506};
        for (int i = 0; i < services.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) services[i];
            // Closing at the end of each pass releases one binding before the next service is
            // bound.
            try (Clients bound = new Clients(serviceClass)) {
                assertEquals(models[i], bound.client.getDeviceModel());
                assertEquals("1.0", bound.client.getServiceVersion());
            }
        }
    }

    @Test
    public void pda3502OutlivesItsTaskBeingRemovedAfterTheLastUnbind() {
        try (Clients bound = new Clients(PDA3502AIDLService.class)) {
            // Passes only if neither direct callback throws; onTaskRemoved gets a null intent.
            bound.service.onUnbind(new Intent(bound.service, PDA3502AIDLService.class));
            bound.service.onTaskRemoved(null);
        }
    }

    @Test
    public void commonServiceBoundAgainRightAfterAnUnbindLeavesNothingUncaught() throws Exception {
        // Nothing in this test opens a SerialDevice at this path, so the printer check keeps going
        // round and logging.
        ClientConfig.setValue("device_printer_params", "/dev/ttyNone|230400");
        ClientConfig.setValue("device_cs_params", "/dev/ttyCS9|921600");
        final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler crashReporter = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught throwables from every thread. The previous handler is put back in
        // finally, so later tests report crashes as before.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // printer checks of services closed by earlier tests end first: the log is this one's
            assertTrue(Waits.until(5000, () -> !printerCheckRunning()));
            Clients first = new Clients(CommonAIDLService.class);
            // Baseline for the next wait: a larger count means a new round has been logged.
            final int rounds = logged("run: check print serialport");
            // the first instance's printer check has just begun the half-second wait of a round
            assertTrue(Waits.until(5000, () -> logged("run: check print serialport") > rounds));
            final CountDownLatch held = new CountDownLatch(1);
            // the second instance's helper is built only once that round has run to its end
            Thread holder = new Thread(() -> {
                synchronized (ScreenControl.class) {
                    held.countDown();
                    long end = System.currentTimeMillis() + 5000;
                    while (printerCheckRunning() && System.currentTimeMillis() < end) {
                        SystemClock.sleep(10);
                    }
                }
            });
            holder.start();
            // The latch makes sure the helper holds the lock before the first instance is closed
            // and the second is bound.
            held.await();
            first.close();
            new Clients(CommonAIDLService.class).close();
            // The helper lets go once no thread runs CommonAIDLService$1, or after 5 s, so joining
            // here ends that window before the check.
            holder.join();
            // Comparing with an empty list makes a failure print the throwables caught.
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashReporter);
        }
    }

    /**
     * True while any live thread has a frame of the class named CommonAIDLService$1 on its stack.
     */
    private static boolean printerCheckRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(CommonAIDLService.class.getName() + "$1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts entries under the CommonAIDLService tag whose message equals the given text exactly.
     */
    private static int logged(String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CommonAIDLService")) {
            if (message.equals(item.msg)) {
                count++;
            }
        }
        return count;
    }
}
