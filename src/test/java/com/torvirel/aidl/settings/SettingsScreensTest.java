package com.torvirel.aidl.settings;

import android.app.Activity;
import android.os.Looper;
import android.serialport.api.SerialPortFinder;
import android.serialport.api.SerialPortParam;
import android.widget.Spinner;

import com.torvirel.aidl.ClientConfig;
import com.torvirel.aidl.R;
import com.torvirel.aidl.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.SerialDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private SerialDevice mt0;
    private SerialDevice mt1;

    @Before
    public void devices() throws Exception {
        mt0 = new SerialDevice("/dev/ttyMT0");
        mt1 = new SerialDevice("/dev/ttyMT1");
    }

    @After
    public void closeDevices() {
        mt0.close();
        mt1.close();
    }

    private static Spinner spinner(Activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    private static void select(Activity activity, int id, String item) {
        Spinner spinner = spinner(activity, id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i, true);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object selected(Activity activity, int id) {
        return spinner(activity, id).getSelectedItem();
    }

    @Test
    public void printerScreenListsPortsRestoresSavesAndStoresPermit() throws Exception {
        ClientConfig.setValue("device_printer_params", "/dev/ttyMT1|115200");
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);
        Spinner names = spinner(activity, R.id.spinner_serialport_name);
        String[] listed = new String[names.getCount()];
        for (int i = 0; i < listed.length; i++) {
            listed[i] = (String) names.getItemAtPosition(i);
        }
        assertArrayEquals(new SerialPortFinder().getAllDevicesPath(), listed);
        assertTrue(Arrays.asList(listed).containsAll(Arrays.asList("/dev/ttyMT0", "/dev/ttyMT1")));
        Spinner bauds = spinner(activity, R.id.spinner_serialport_baud);
        assertEquals(activity.getResources().getStringArray(R.array.baudrates_value).length, bauds.getCount());
        assertEquals("/dev/ttyMT1", selected(activity, R.id.spinner_serialport_name));
        assertEquals("115200", selected(activity, R.id.spinner_serialport_baud));

        select(activity, R.id.spinner_serialport_name, "/dev/ttyMT0");
        select(activity, R.id.spinner_serialport_baud, "9600");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("/dev/ttyMT0|9600", ClientConfig.getString("device_printer_params", null));

        activity.findViewById(R.id.rbPermitNo).performClick();
        assertEquals(false, ClientConfig.getBoolean("permit_cmd", true));
        activity.findViewById(R.id.rbPermitYes).performClick();
        assertEquals(true, ClientConfig.getBoolean("permit_cmd", false));
    }

    @Test
    public void printerTestStoresThePortOnlyWhereAPrinterAnswers() throws Exception {
        mt1.answer(new byte[]{0x1e, 0x20}, "Printer V2.1".getBytes());
        ClientConfig.setValue("device_printer_params", "/dev/ttyNONE|9600");
        PrinterSettingsActivity activity = Robolectric.setupActivity(PrinterSettingsActivity.class);
        assertEquals("9600", selected(activity, R.id.spinner_serialport_baud));

        select(activity, R.id.spinner_serialport_name, "/dev/ttyMT0");
        activity.findViewById(R.id.btnPrinterTest).performClick();
        // no answer to 1E 20, then none to 1B 2C: the port is closed again
        assertTrue(Waits.until(3000, () -> mt0.received().length >= 4));
        Thread.sleep(800);
        assertEquals("/dev/ttyNONE|9600", ClientConfig.getString("device_printer_params", null));

        select(activity, R.id.spinner_serialport_name, "/dev/ttyMT1");
        select(activity, R.id.spinner_serialport_baud, "230400");
        activity.findViewById(R.id.btnPrinterTest).performClick();
        assertTrue(Waits.until(5000, () -> "/dev/ttyMT1|230400".equals(
                ClientConfig.getString("device_printer_params", null))));
        assertTrue(SerialDevice.indexOf(mt1.received(), new byte[]{0x1e, 0x20}) >= 0);
    }

    @Test
    public void customerScreenRestoresItsPortIntoSerialPortParam() {
        ClientConfig.setValue("device_cs_params", "/dev/ttyMT1|921600");
        CustomScreenSettingsActivity activity = Robolectric.setupActivity(CustomScreenSettingsActivity.class);
        assertEquals("/dev/ttyMT1", selected(activity, R.id.spinner_serialport_name));
        assertEquals("/dev/ttyMT1", SerialPortParam.Path);
        assertEquals("ttyMT1", SerialPortParam.Name);
        assertEquals(921600, SerialPortParam.Baudrate);

        select(activity, R.id.spinner_serialport_baud, "38400");
        assertEquals(38400, SerialPortParam.Baudrate);
    }

    @Test
    public void idCardScreenRestoresAndSavesItsPort() {
        ClientConfig.setValue("device_id_params", "/dev/ttyMT0|57600");
        IDCardSettingsActivity activity = Robolectric.setupActivity(IDCardSettingsActivity.class);
        assertEquals("/dev/ttyMT0", selected(activity, R.id.spinner_serialport_name));
        assertEquals("57600", selected(activity, R.id.spinner_serialport_baud));

        select(activity, R.id.spinner_serialport_name, "/dev/ttyMT1");
        select(activity, R.id.spinner_serialport_baud, "115200");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals("/dev/ttyMT1|115200", ClientConfig.getString("device_id_params", null));
    }
}
