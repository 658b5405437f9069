package android.serialport.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.SerialDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

    @Test
    public void writesReachTheDeviceAndWriteGetDataReturnsItsAnswer() throws Exception {
        try (SerialDevice device = new SerialDevice("/dev/ttyMT0")) {
            device.answer(new byte[]{0x1b, 0x76}, new byte[]{0x08});
            SerialPort port = new SerialPort("/dev/ttyMT0", 115200);
            assertTrue(port.open());
            port.WriteByteArray(new byte[]{0x41, 0x42});
            assertArrayEquals(new byte[]{0x41, 0x42}, device.awaitReceived(2, 2000));
            assertArrayEquals(new byte[]{0x08}, port.WriteGetData(new byte[]{0x1b, 0x76}));
            port.closePort();
        }
    }
}
