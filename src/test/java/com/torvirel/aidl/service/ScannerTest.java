/*
 * Checks how the PDA services and the common service hand barcode data from a scripted scanner
 * device to registered client callbacks. Each case binds a service with a SerialDevice on the
 * model's port, registers Codes callbacks and writes replies to the device. scansOnePerRequest
 * covers the shared rule that one scan or key broadcast arms one delivery, and checks whether
 * earlier clients share it. dropsCommandAnswers covers frames the service must not pass on. The
 * model cases then add each model's own rules: command round trips, the first line only,
 * unregistering, the screen coming back on and the module flag.
 */
package com.torvirel.aidl.service;

import android.app.Service;
import android.content.Intent;

import com.torvirel.aidl.ClientConfig;
import com.torvirel.aidl.Clients;
import com.torvirel.aidl.ICallBack;
import com.torvirel.aidl.IZKCService;
import com.torvirel.aidl.Printers;
import com.torvirel.aidl.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.SerialDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * A frame sent back for a command; the services tested with it must not pass it to a callback.
     */
    private static final byte[] COMMAND_ANSWER = {0x05, (byte) 0xD1, 0x00, 0x00, 0x01, (byte) 0xFF, 0x29, 0x31};

    /** A client's callback that keeps what it is handed. */
    static class Codes extends ICallBack.Stub {
        /**
         * A copy-on-write list lets the service's threads add codes while the test thread polls
         * the size.
         */
        final List<String> codes = new CopyOnWriteArrayList<>();

        @Override
        public void onReturnValue(byte[] data, int size) {
            // Only the first size bytes are the code; the asserts expect it without the trailing
            // CR LF.
            codes.add(new String(data, 0, size, StandardCharsets.UTF_8));
        }
    }

    private static void send(SerialDevice scanner, String code) throws Exception {
        scanner.send(code.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean arrives(Codes callback, int count) throws Exception {
        // Waits up to 3 s for the callback to hold at least count codes.
        return Waits.until(3000, () -> callback.codes.size() >= count);
    }

    /** Nothing more reaches callback while the services' collectors settle (about 1 s). */
    private static void staysAt(Codes callback, int count) throws Exception {
        // The condition is never true, so this spends 1.2 s running the main looper before the
        // count is read.
        Waits.until(1200, () -> false);
        assertEquals(count, callback.codes.size());
    }

    private static void keyPressed(Clients bound, int keyValue) {
        // The key broadcast the tests send with key value 135 to arm the next delivery.
        bound.service.sendBroadcast(new Intent("com.zkc.keycode").putExtra("keyvalue", keyValue));
    }

    /**
     * scan() arms one delivery to the callback under the current flag, or to every registered one;
     * a key broadcast arms the next. Returns the current callback for more checks.
     */
    private static Codes scansOnePerRequest(Clients bound, SerialDevice scanner, boolean everyClient)
            throws Exception {
        Codes earlier = new Codes();
        Codes current = new Codes();
        bound.client.registerCallBack("cashier", earlier);
        bound.client.registerCallBack("scanner", current);
        bound.client.scan();
        // Codes are sent with CR LF, and the callback must get them without it.
        send(scanner, "6901234567892\r\n");
        assertTrue(arrives(current, 1));
        assertEquals("6901234567892", current.codes.get(0));
        send(scanner, "4006381333931\r\n");
        // A second code sent with no new scan must not be delivered.
        staysAt(current, 1);

        keyPressed(bound, 135);
        keyPressed(bound, 135);
        // Gives the key broadcasts time to be handled before the next code is sent.
        Waits.until(200, () -> false);
        send(scanner, "ORDER-77\r\n");
        assertTrue(arrives(current, 2));
        assertEquals("ORDER-77", current.codes.get(1));
        // With everyClient, the first-registered callback gets the same codes in the same order;
        // otherwise it gets none.
        assertEquals(everyClient ? current.codes : Collections.emptyList(), earlier.codes);
        return current;
    }

    /** A reply starting with the scanner's command answer is not handed on; the next code is. */
    private static void dropsCommandAnswers(Clients bound, SerialDevice scanner, Codes current) throws Exception {
        int count = current.codes.size();
        bound.client.scan();
        // After a scan, this frame must not use up the armed delivery: the count stays, and the
        // next code is still delivered.
        scanner.send(COMMAND_ANSWER);
        staysAt(current, count);
        send(scanner, "9787111213826\r\n");
        assertTrue(arrives(current, count + 1));
        assertEquals("9787111213826", current.codes.get(count));
    }

    private static Clients bindWithScanner(Class<? extends Service> serviceClass) {
        return new Clients(serviceClass);
    }

    @Test
    public void pda3501ScansAndAnswersCommands() throws Exception {
        try (SerialDevice scanner = new SerialDevice("/dev/ttyMT0");
             Clients bound = bindWithScanner(PDA3501AIDLService.class)) {
            scansOnePerRequest(bound, scanner, true);
            scanner.answer(new byte[]{0x16, 0x4d, 0x0d}, "VER 1.2".getBytes());
            assertArrayEquals("VER 1.2".getBytes(), bound.client.sendCommand(new byte[]{0x16, 0x4d, 0x0d}));
            // The command goes out with three zero bytes in front of it.
            assertTrue(SerialDevice.indexOf(scanner.received(), new byte[]{0, 0, 0, 0x16, 0x4d, 0x0d}) >= 0);
        }
    }

    @Test
    public void pda3502HandsOnTheFirstLineOfAReply() throws Exception {
        try (SerialDevice scanner = new SerialDevice("/dev/ttyMT0");
             Clients bound = bindWithScanner(PDA3502AIDLService.class)) {
            Codes current = scansOnePerRequest(bound, scanner, false);
            bound.client.scan();
            // Only the text up to the first CR LF is handed on, as the third code.
            send(scanner, "ABC123\r\nnoise\r\n");
            assertTrue(arrives(current, 3));
            assertEquals("ABC123", current.codes.get(2));
        }
    }

    @Test
    public void pda3503DropsItsCommandAnswers() throws Exception {
        try (SerialDevice scanner = new SerialDevice("/dev/ttyMT0");
             Clients bound = bindWithScanner(PDA3503AIDLService.class)) {
            Codes current = scansOnePerRequest(bound, scanner, true);
            dropsCommandAnswers(bound, scanner, current);
            scanner.answer(new byte[]{0x7e, 0x01}, new byte[]{0x06});
            // sendCommand returns the bytes the device answers.
            assertArrayEquals(new byte[]{0x06}, bound.client.sendCommand(new byte[]{0x7e, 0x01}));

            // the clients still registered get codes once the latest one unregisters
            Codes till = new Codes();
            bound.client.registerCallBack("till", till);
            // After a newer client registers and then unregisters, delivery must still reach the
            // remaining callback. AFTER-TILL arrives as the fourth code, after two from
            // scansOnePerRequest and one from dropsCommandAnswers.
            bound.client.unregisterCallBack("till", till);
            bound.client.scan();
            send(scanner, "AFTER-TILL\r\n");
            assertTrue(arrives(current, 4));
            assertEquals("AFTER-TILL", current.codes.get(3));
        }
    }

    @Test
    public void pda3504DropsItsCommandAnswers() throws Exception {
        try (SerialDevice scanner = new SerialDevice("/dev/ttyMT1");
             Clients bound = bindWithScanner(PDA3504AIDLService.class)) {
            Codes current = scansOnePerRequest(bound, scanner, true);
            dropsCommandAnswers(bound, scanner, current);
            bound.client.scan();
            // A frame with this other leading byte is also kept from the callback, so the count
            // stays at 3.
            scanner.send(new byte[]{0x04, (byte) 0xD0, 0x00, 0x00, (byte) 0xFF, 0x2C, 0x00, 0x41});
            staysAt(current, 3);
        }
    }

    @Test
    public void pda3506DropsItsCommandAnswersAndScansAfterTheScreenComesOn() throws Exception {
        try (SerialDevice scanner = new SerialDevice("/dev/ttyMT1");
             Clients bound = bindWithScanner(PDA3506AIDLService.class)) {
            Codes current = scansOnePerRequest(bound, scanner, false);
            dropsCommandAnswers(bound, scanner, current);
            bound.service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            bound.service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            // After the screen goes off and on again and 200 ms pass, a scan must still deliver,
            // here as the fourth code.
            Waits.until(200, () -> false);
            bound.client.scan();
            send(scanner, "AFTER-ON\r\n");
            assertTrue(arrives(current, 4));
            assertEquals("AFTER-ON", current.codes.get(3));
        }
    }

    @Test
    public void pda3505HandsCodesOnOnlyAfterItsModuleIsSet() throws Exception {
        try (SerialDevice scanner = new SerialDevice("/dev/ttyMT0");
             Clients bound = bindWithScanner(PDA3505AIDLService.class)) {
            Codes current = new Codes();
            bound.client.registerCallBack("scanner", current);
            bound.client.scan();
            send(scanner, "6901234567892\r\n");
            // Before setModuleFlag(4), a scan delivers nothing on this model.
            staysAt(current, 0);

            bound.client.setModuleFlag(4);
            bound.client.scan();
            send(scanner, "6901234567892\r\n");
            assertTrue(arrives(current, 1));
            assertEquals("6901234567892", current.codes.get(0));
            // After the flag is set, this frame is not handed on. Unlike the other models, a later
            // code then arrives without a new scan.
            scanner.send(new byte[]{(byte) 0xAA, 0x03, 0x01, 0x1D, 0x78, 0x55});
            staysAt(current, 1);
            // it needs no new scan for the next code
            send(scanner, "4006381333931\r\n");
            assertTrue(arrives(current, 2));
            assertEquals("4006381333931", current.codes.get(1));
        }
    }

    @Test
    public void commonServiceHandsAScanResultBroadcastToTheCallback() throws Exception {
        try (SerialDevice printer = Printers.standIn("/dev/ttyMT0", 0)) {
            // Set before Clients creates the service, so the value is in place when it is bound.
            ClientConfig.setValue("device_cs_params", "/dev/ttyCS9|921600");
            try (Clients bound = new Clients(CommonAIDLService.class)) {
                Codes current = new Codes();
                bound.client.registerCallBack("scanner", current);
                // the scan-result action is hidden in the source: it is ""
                bound.service.sendBroadcast(new Intent("").putExtra("code", "6921168509256"));
                assertTrue(arrives(current, 1));
                // The code extra of the broadcast reaches the callback as its UTF-8 text.
                assertEquals("6921168509256", current.codes.get(0));
            }
        }
    }
}
