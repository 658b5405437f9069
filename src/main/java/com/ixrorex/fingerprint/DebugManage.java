package com.ixrorex.fingerprint;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DebugManage {
    private static final String TAG = "DebugManage";
    private static final String LOG_DIR = "/log/";

    /**
     * Deletes the log files written under external storage + /log/.
     */
    public static void DeleteLog() {
        File[] files = new File(Environment.getExternalStorageDirectory(), LOG_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Writes data to external storage + dir + name, appending when append is set; with
     * newLine a line break follows the data.
     */
    public static void writeFileToSDCard(byte[] data, String dir, String name, boolean append, boolean newLine) {
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, name), append)) {
            out.write(data);
            if (newLine) {
                out.write('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "writeFileToSDCard: " + e.getMessage());
        }
    }
}
