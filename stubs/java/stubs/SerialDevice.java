/*
 * Stand-in (stubs/): the far end of a serial line (printer, scanner, card readers, customer
 * screen), none of which is on this machine. socat makes a pseudo-terminal and links it at the
 * port path the app opens; this class keeps every byte the app writes there, answers a request
 * with the reply it was given for it, and sends bytes unasked when told to.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialDevice implements Closeable {
    private final File link;
    private final Process socat;
    private final OutputStream toApp;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final List<byte[][]> replies = new ArrayList<>();

    public SerialDevice(String path) throws IOException {
        link = new File(path);
        link.delete();
        socat = new ProcessBuilder("socat", "pty,link=" + path + ",raw,echo=0", "-").start();
        toApp = socat.getOutputStream();
        for (int i = 0; i < 200 && !link.exists(); i++) {
            pause(10);
        }
        if (!link.exists()) {
            socat.destroy();
            throw new IOException("socat made no " + path);
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(socat.getInputStream());
            }
        }, "SerialDevice " + path);
        reader.setDaemon(true);
        reader.start();
    }

    /** Answers each later request that contains request with reply (in place of an earlier one). */
    public synchronized SerialDevice answer(byte[] request, byte[] reply) {
        for (int i = replies.size() - 1; i >= 0; i--) {
            if (Arrays.equals(replies.get(i)[0], request)) {
                replies.remove(i);
            }
        }
        replies.add(new byte[][]{request, reply});
        return this;
    }

    /** Sends bytes to the app unasked. */
    public synchronized void send(byte[] data) throws IOException {
        toApp.write(data);
        toApp.flush();
    }

    /** Every byte the app wrote so far. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized void clear() {
        received.reset();
        pending.reset();
    }

    /** Waits up to timeoutMs until at least count bytes were received. */
    public byte[] awaitReceived(int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received().length < count && System.currentTimeMillis() < end) {
            pause(10);
        }
        return received();
    }

    private void readLoop(InputStream fromApp) {
        byte[] buffer = new byte[4096];
        try {
            int size;
            while ((size = fromApp.read(buffer)) > 0) {
                onReceived(buffer, size);
            }
        } catch (IOException ignored) {
        }
    }

    private synchronized void onReceived(byte[] data, int size) throws IOException {
        received.write(data, 0, size);
        pending.write(data, 0, size);
        byte[] seen = pending.toByteArray();
        for (byte[][] rule : replies) {
            if (indexOf(seen, rule[0]) >= 0) {
                pending.reset();
                send(rule[1]);
                return;
            }
        }
    }

    public static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void close() {
        socat.destroy();
        try {
            socat.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        link.delete();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
