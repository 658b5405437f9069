/*
 * Checks the low-battery behaviour of the six PDA services under Robolectric. Each case binds a
 * service with Clients, feeds it battery levels as ACTION_BATTERY_CHANGED broadcasts and reads the
 * hint dialog through ShadowDialog. The first test walks every model from its threshold to one
 * level below it. The printing cases put a scripted printer device on the model's port and check
 * that nothing reaches it until the level recovers.
 */
package com.torvirel.aidl.service;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import com.ixrorex.printer.PrintService;
import com.torvirel.aidl.Clients;
import com.torvirel.aidl.Printers;
import com.torvirel.aidl.R;
import com.torvirel.aidl.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.SerialDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LowPowerTest {
    /**
     * Custom broadcast action; the first test expects it to show the dismissed hint again.
     */
    private static final String LOW_POWER = "com.torvirel.aidl.lowpower";

    private static void battery(Clients bound, int level) throws Exception {
        bound.service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
        // With a condition that is already true, this idles the main looper once, so the broadcast
        // receivers run before the caller asserts.
        Waits.until(0, () -> true);
    }

    private static String tip(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvTip)).getText().toString();
    }

    @Test
    public void aLevelUnderTheThresholdShowsTheHintOnceAndTheBroadcastAgain() throws Exception {
        Class<?>[] services = {PDA3501AIDLService.class, PDA3502AIDLService.class, PDA3503AIDLService.class,
                PDA3504AIDLService.class, PDA3505AIDLService.class, PDA3506AIDLService.class};
        // The level at which each model, in the order of services, shows no hint; one level less
        // shows it. For example, PDA3505 stays quiet at 6 and at 5 shows a hint naming 5%.
        int[] thresholds = {5, 5, 5, 1, 6, 5};
        for (int i = 0; i < services.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) services[i];
            try (Clients bound = new Clients(serviceClass)) {
                int low = thresholds[i] - 1;
                battery(bound, thresholds[i]);
                Dialog before = ShadowDialog.getLatestDialog();
                assertFalse(serviceClass.getSimpleName(), before != null && before.isShowing());

                battery(bound, low);
                Dialog hint = ShadowDialog.getLatestDialog();
                assertTrue(serviceClass.getSimpleName(), hint.isShowing());
                assertTrue(tip(hint), tip(hint).contains("电量剩余" + low + "%"));
                hint.dismiss();
                // Sending the same low level again must not bring back a dismissed hint; only the
                // LOW_POWER broadcast does that.
                battery(bound, low);
                assertFalse(hint.isShowing());

                bound.service.sendBroadcast(new Intent(LOW_POWER));
                Waits.until(0, () -> true);
                assertTrue(hint.isShowing());
                hint.dismiss();
            }
        }
    }

    /** While power is low the service prints nothing and sends the hint broadcast; then prints. */
    private static void printsOnlyWithPower(Class<? extends Service> serviceClass, String port, int low,
                                            int recovered) throws Exception {
        // A static charset shared with every other test, set so that the GBK bytes checked below
        // match.
        PrintService.print_Language = "GBK";
        // Closing runs in reverse order, so the service is unbound and destroyed before the
        // printer device is closed.
        try (SerialDevice printer = Printers.standIn(port, 0);
             Clients bound = new Clients(serviceClass)) {
            battery(bound, low);
            Dialog hint = ShadowDialog.getLatestDialog();
            hint.dismiss();
            // Drops whatever the service sent to the printer while binding, so the later
            // zero-length check covers only the two print calls.
            printer.clear();
            bound.client.printUnicodeText("欠费 0.00");
            bound.client.printGBKText("欠费 0.00\n");
            Waits.until(0, () -> true);
            // A print call made while power is low brings the dismissed hint back instead of
            // printing.
            assertTrue(hint.isShowing());
            assertTrue(tip(hint).contains("电量剩余" + low + "%"));
            // Gives the service's threads time to write before the check that the printer got
            // nothing.
            Thread.sleep(300);
            assertEquals(0, printer.received().length);

            // Once the level is back above the threshold, the same kind of call must reach the
            // printer.
            battery(bound, recovered);
            bound.client.printGBKText("已付 12.00\n");
            assertTrue(Printers.got(printer, "已付 12.00\n".getBytes("GBK")));
        }
    }

    @Test
    public void pda3502PrintsNothingWhilePowerIsLow() throws Exception {
        // 3 is under this model's threshold of 5, and 40 is above it.
        printsOnlyWithPower(PDA3502AIDLService.class, "/dev/ttyMT0", 3, 40);
    }

    @Test
    public void pda3504PrintsNothingWhilePowerIsLow() throws Exception {
        // 0 is the only level under this model's threshold of 1.
        printsOnlyWithPower(PDA3504AIDLService.class, "/dev/ttyMT1", 0, 40);
    }
}
