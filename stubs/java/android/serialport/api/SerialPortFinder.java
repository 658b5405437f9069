/*
 * Stand-in (stubs/): the serial-port library's device finder; lists the tty device nodes under
 * /dev, names and paths in one order.
 */
package android.serialport.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SerialPortFinder {
    private static final File DEV = new File("/dev");

    private List<String> names() {
        TreeSet<String> names = new TreeSet<>();
        String[] all = DEV.list();
        if (all != null) {
            for (String name : all) {
                if (name.startsWith("tty") && name.length() > 3) {
                    names.add(name);
                }
            }
        }
        return new ArrayList<>(names);
    }

    public String[] getAllDevices() {
        return names().toArray(new String[0]);
    }

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        for (String name : names()) {
            paths.add(new File(DEV, name).getPath());
        }
        return paths.toArray(new String[0]);
    }
}
