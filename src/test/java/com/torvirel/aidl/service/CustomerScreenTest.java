/*
 * Checks the customer-screen calls of CommonAIDLService against a SerialDevice on the screen port,
 * with a SerialDevice printer on the other port. Each call is expected to send newline-ended
 * frames of '|'-separated fields: PREFIX, a four-digit command code, then numbers padded to four
 * digits or Base64 text. frames waits for enough frames and for the line to go quiet, then splits
 * them and clears the device, so each call of it sees only later frames. Images come as a header
 * frame plus chunk frames, which checkImage rejoins into a JPEG and decodes.
 */
package com.torvirel.aidl.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import com.ixrorex.utils.EncryptManager;
import com.torvirel.aidl.ClientConfig;
import com.torvirel.aidl.Clients;
import com.torvirel.aidl.IZKCService;
import com.torvirel.aidl.Printers;
import com.torvirel.aidl.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubs.SerialDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CustomerScreenTest {
    private static final String PREFIX = "229r2_ls229a";
    private SerialDevice screen;
    private SerialDevice printer;
    private Clients bound;
    private IZKCService client;

    @Before
    public void bindWithScreenOnItsPort() throws Exception {
        printer = Printers.standIn("/dev/ttyMT0", 0x00);
        screen = new SerialDevice("/dev/ttyMT1");
        ClientConfig.setValue("device_printer_params", "/dev/ttyMT0|230400");
        ClientConfig.setValue("device_cs_params", "/dev/ttyMT1|921600");
        bound = new Clients(CommonAIDLService.class);
        client = bound.client;
    }

    @After
    public void unbind() {
        bound.close();
        screen.close();
        printer.close();
    }

    /** The frames the screen got once at least count came and the line went quiet, split into fields. */
    private List<String[]> frames(int count) throws Exception {
        List<String[]> frames = new ArrayList<>();
        // The result is ignored, because too few frames show up as failing assertions later. A
        // trailing newline leaves no empty last line, as split drops trailing empty strings.
        Waits.until(3000, () -> new String(screen.received(), StandardCharsets.UTF_8).split("\n").length >= count);
        int size;
        // Samples the length 200 ms apart until two samples agree, so a frame still being written
        // is not cut off.
        do {
            size = screen.received().length;
            Thread.sleep(200);
        } while (size != screen.received().length);
        for (String line : new String(screen.received(), StandardCharsets.UTF_8).split("\n")) {
            // The -1 limit keeps empty trailing fields, so the field count stays fixed.
            String[] fields = line.split("\\|", -1);
            assertEquals(PREFIX, fields[0]);
            frames.add(java.util.Arrays.copyOfRange(fields, 1, fields.length));
        }
        screen.clear();
        return frames;
    }

    private static String text(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void backlightSwitchesWithItsBrightness() throws Exception {
        client.openBackLight(1);
        client.showSwitch(false, 60);
        client.showSwitch(true, 5);
        List<String[]> frames = frames(3);
        // Brightness 5 with the switch on is not what gets sent: the third frame carries 100, the
        // same as openBackLight.
        assertArrayEquals(new String[]{"0004", "1", "100"}, frames.get(0));
        assertArrayEquals(new String[]{"0004", "0", "60"}, frames.get(1));
        assertArrayEquals(new String[]{"0004", "1", "100"}, frames.get(2));
    }

    @Test
    public void stringsAndQrCodesGoAsBase64() throws Exception {
        // The '|' inside the text would break the frame apart; Base64 keeps it whole, as decoding
        // field 8 shows.
        client.showString("总金额 ¥36.80|含税", 300, 80, 180, 50, 40, "-1", "center");
        client.showString("Thank you\nWelcome", 0, 200, 480, 50, 30, "-256", "left");
        client.showQrCode("https://pay.example.com/o?id=88&sum=36.8", 200, 100, 30);
        List<String[]> frames = frames(3);
        // 300 and 80 arrive as 0300 and 0080, while colour and alignment pass as given.
        assertArrayEquals(new String[]{"0002", "0300", "0080", "0180", "0050", "0040", "-1", "center"},
                java.util.Arrays.copyOf(frames.get(0), 8));
        assertEquals("总金额 ¥36.80|含税", text(frames.get(0)[8]));
        assertEquals("Thank you\nWelcome", text(frames.get(1)[8]));
        assertArrayEquals(new String[]{"0000", "1", "0200", "0100", "0030"}, java.util.Arrays.copyOf(frames.get(2), 5));
        assertEquals("https://pay.example.com/o?id=88&sum=36.8", text(frames.get(2)[5]));
    }

    @Test
    public void clearAndFillSendAreaAndColour() throws Exception {
        client.showCleanScreen(10, 20, 100, 50);
        client.showCleanAllScreen();
        client.showFillColor(0, 0, 240, 136, "#FF0000");
        client.showFillScreen("#00FF00");
        List<String[]> frames = frames(4);
        assertArrayEquals(new String[]{"0003", "0010", "0020", "0100", "0050"}, frames.get(0));
        // Clearing all is expected to send the whole 480 x 272 area.
        assertArrayEquals(new String[]{"0003", "0000", "0000", "0480", "0272"}, frames.get(1));
        // The colour goes as the decimal int of Color.parseColor, here Color.RED.
        assertArrayEquals(new String[]{"0011", "0000", "0000", "0240", "0136", String.valueOf(Color.RED)}, frames.get(2));
        assertArrayEquals(new String[]{"0011", "0000", "0000", "0480", "0272", String.valueOf(Color.GREEN)}, frames.get(3));
        try {
            // The exception reaches this caller, and after 100 ms the screen must have received
            // nothing.
            client.showFillScreen("reddish");
            fail("Color.parseColor takes no 'reddish'");
        } catch (IllegalArgumentException expected) {
            Thread.sleep(100);
            assertEquals(0, screen.received().length);
        }
    }

    /**
     * Seeded so every run gives the same pixels: random red, green from x and blue from y.
     */
    private static Bitmap noise(int width, int height, long seed) {
        Random random = new Random(seed);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), x % 256, y % 256));
            }
        }
        return bitmap;
    }

    /** Checks one image: header, chunks of at most 3000 bytes each with its MD5, a JPEG of the size. */
    private static void checkImage(List<String[]> frames, int x, int y, int width, int height) {
        String[] header = frames.get(0);
        assertEquals("0007", header[0]);
        assertArrayEquals(new String[]{String.valueOf(x), String.valueOf(y), String.valueOf(width),
                String.valueOf(height)}, java.util.Arrays.copyOfRange(header, 2, 6));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        for (String[] chunk : frames.subList(1, frames.size())) {
            assertEquals("0008", chunk[0]);
            assertEquals(EncryptManager.MD5Encode(chunk[2]), chunk[1]);
            byte[] bytes = Base64.decode(chunk[2], Base64.DEFAULT);
            assertTrue(bytes.length <= 3000);
            jpeg.write(bytes, 0, bytes.length);
        }
        assertEquals(Integer.parseInt(header[1]), jpeg.size());
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        assertEquals(width, decoded.getWidth());
        assertEquals(height, decoded.getHeight());
    }

    @Test
    public void imagesGoAsJpegInChunksWithTheirMd5() throws Exception {
        client.showRGB565Image(noise(200, 120, 1));
        checkImage(frames(2), 0, 0, 200, 120);
        client.showRGB565ImageLocation(noise(160, 100, 2), 40, 30, 160, 100);
        checkImage(frames(2), 40, 30, 160, 100);
        client.showRGB565ImageCenter(noise(100, 72, 3));
        // (480 - 100) / 2 = 190 and (272 - 72) / 2 = 100 place the image in the middle.
        checkImage(frames(2), 190, 100, 100, 72);
        client.showImage(noise(600, 400, 4), 0, 0, 600, 400, 0, 30);
        // A 600 x 400 image asked for at full size is expected as 480 x 272 at 0, 0.
        checkImage(frames(2), 0, 0, 480, 272);

        // A PNG file on disk for the by-path call.
        File file = File.createTempFile("screen", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise(120, 90, 5).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        client.showRGB565ImageByPath(file.getPath());
        checkImage(frames(2), 0, 0, 120, 90);
    }

    @Test
    public void grayAndDotImagesGoGrey() throws Exception {
        Bitmap red = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        new Canvas(red).drawColor(Color.RED);
        client.showGrayImage(red, 10, 20, 0, 0, 0, 0);
        List<String[]> frames = frames(2);
        checkImage(frames, 10, 20, 80, 60);
        // Decodes the first chunk alone, so it relies on this small JPEG fitting in one chunk.
        byte[] jpeg = Base64.decode(frames.get(1)[2], Base64.DEFAULT);
        int pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(40, 30);
        // Channels within 8 of each other mean grey, despite the solid red source and JPEG error.
        assertTrue(Math.abs(Color.red(pixel) - Color.green(pixel)) < 8);
        assertTrue(Math.abs(Color.green(pixel) - Color.blue(pixel)) < 8);

        client.showDotImage(30, 40, noise(120, 90, 6));
        checkImage(frames(2), 30, 40, 120, 90);
    }
}
