package com.ixrorex.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drives a GPIO line through Linux sysfs (/sys/class/gpio).
 */
public class EmGpio {
    private static final String GPIO_ROOT = "/sys/class/gpio";

    /**
     * Exports the line when needed, makes it an output and writes value; false where the line
     * can't be driven.
     */
    public static boolean setGPIO(int gpio, int value) {
        File line = new File(GPIO_ROOT, "gpio" + gpio);
        if (!line.exists() && !write(new File(GPIO_ROOT, "export"), String.valueOf(gpio))) {
            return false;
        }
        return write(new File(line, "direction"), "out")
                && write(new File(line, "value"), value == 0 ? "0" : "1");
    }

    private static boolean write(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
