/*
 * Robolectric tests of the app's start-up and main screen. The first checks the defaults stored at
 * first start, and that running ClientApplication.onCreate again keeps values already stored. The
 * second lays out the main list, checks its three rows, and checks that tapping each row starts
 * the matching settings activity.
 */
package com.torvirel.aidl;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torvirel.aidl.settings.CustomScreenSettingsActivity;
import com.torvirel.aidl.settings.IDCardSettingsActivity;
import com.torvirel.aidl.settings.PrinterSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    @Test
    public void firstStartWritesDefaultsAndLaterStartsKeepStoredValues() {
        // The test application, a ClientApplication as the cast below assumes, has already run
        // onCreate before the test, so these defaults need no setup here.
        assertEquals("/dev/ttyMT0|230400", ClientConfig.getString("device_printer_params", null));
        assertEquals("/dev/ttyMT0|230400", ClientConfig.getString("device_cs_params", null));
        assertEquals("/dev/ttyMT0|230400", ClientConfig.getString("device_id_params", null));
        assertEquals(true, ClientConfig.getBoolean("permit_cmd", false));

        ClientConfig.setValue("device_printer_params", "/dev/ttyMT1|115200");
        ClientConfig.setValue("permit_cmd", false);
        ((ClientApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("/dev/ttyMT1|115200", ClientConfig.getString("device_printer_params", null));
        assertEquals(false, ClientConfig.getBoolean("permit_cmd", true));
    }

    @Test
    public void mainScreenListsTheThreeSettingsAndOpensEach() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.rvFuncList);
        // measure and layout are run by hand because nothing draws the activity in a test, and
        // RecyclerView has no child views until laid out; 480 by 800 leaves room for all three
        // rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getChildCount());
        Class<?>[] screens = {PrinterSettingsActivity.class, CustomScreenSettingsActivity.class,
                IDCardSettingsActivity.class};
        String[] rows = {"打印机 printer", "客显屏幕 Customer Screen", "二代身份证模块 ID Card"};
        for (int i = 0; i < 3; i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.func_name);
            assertEquals(rows[i], row.getText().toString());
            // Each click starts one activity, which getNextStartedActivity takes off Robolectric's
            // queue, so the rows are checked in order.
            list.getChildAt(i).findViewById(R.id.ll_root).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
