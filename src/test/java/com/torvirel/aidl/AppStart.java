package com.torvirel.aidl;

import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torvirel.aidl.service.CommonAIDLService;
import com.torvirel.aidl.service.PDA3501AIDLService;
import com.torvirel.aidl.service.PDA3502AIDLService;
import com.torvirel.aidl.service.PDA3503AIDLService;
import com.torvirel.aidl.service.PDA3504AIDLService;
import com.torvirel.aidl.service.PDA3505AIDLService;
import com.torvirel.aidl.service.PDA3506AIDLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric is the Android host here. It starts ClientApplication and
 * MainActivity as the launcher does, binds the seven services as a client app would, and prints
 * the main screen's rows and each service's device model and version. An example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @SuppressWarnings("unchecked")
    private static final Class<? extends Service>[] SERVICES = new Class[]{
            CommonAIDLService.class, PDA3501AIDLService.class, PDA3502AIDLService.class,
            PDA3503AIDLService.class, PDA3504AIDLService.class, PDA3505AIDLService.class,
            PDA3506AIDLService.class};

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.rvFuncList);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        System.out.println("Main screen:");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.func_name);
            System.out.println("  " + row.getText());
        }
        for (Class<? extends Service> serviceClass : SERVICES) {
            Service service = Robolectric.buildService(serviceClass).create().get();
            IZKCService client = IZKCService.Stub.asInterface(service.onBind(new Intent(service, serviceClass)));
            System.out.println(serviceClass.getSimpleName() + ": model " + client.getDeviceModel()
                    + ", version " + client.getServiceVersion());
            service.onUnbind(new Intent(service, serviceClass));
            service.onDestroy();
        }
    }
}
