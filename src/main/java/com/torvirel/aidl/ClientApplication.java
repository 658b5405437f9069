/*
 * On application start, fills the shared ClientConfig store with default values for three device
 * parameter strings and a command permission flag, then starts Bugly crash reporting. Each default
 * is written only when its key is missing, so values saved earlier survive later launches.
 */
package com.torvirel.aidl;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class ClientApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initClientConfig();

        // 初始化bugly
        CrashReport.initCrashReport(getApplicationContext(),"YOUR_BUGLY_APP_ID",false);

    }

    /**
     * 初始化配置文件
     */
    private void initClientConfig() {
        ClientConfig.init(getApplicationContext());
        if (!ClientConfig.hasValue("device_printer_params")) {
            // Each parameter string is a device path and a number joined by '|'; the same default
            // is used for all three keys.
            ClientConfig.setValue("device_printer_params", "/dev/ttyMT0|230400");
        }

        if (!ClientConfig.hasValue("permit_cmd")) {
            ClientConfig.setValue("permit_cmd", true);
        }

        if (!ClientConfig.hasValue("device_cs_params")) {
            ClientConfig.setValue("device_cs_params", "/dev/ttyMT0|230400");
        }

        if (!ClientConfig.hasValue("device_id_params")) {
            ClientConfig.setValue("device_id_params", "/dev/ttyMT0|230400");
        }

    }
}
