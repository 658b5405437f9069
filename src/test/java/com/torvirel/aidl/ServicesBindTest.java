package com.torvirel.aidl;

import android.app.Service;
import android.content.Intent;

import com.torvirel.aidl.service.CommonAIDLService;
import com.torvirel.aidl.service.PDA3501AIDLService;
import com.torvirel.aidl.service.PDA3502AIDLService;
import com.torvirel.aidl.service.PDA3503AIDLService;
import com.torvirel.aidl.service.PDA3504AIDLService;
import com.torvirel.aidl.service.PDA3505AIDLService;
import com.torvirel.aidl.service.PDA3506AIDLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServicesBindTest {

    @Test
    public void eachServiceBindsAndAnswersItsModelAndVersion() throws Exception {
        Class<?>[] services = {CommonAIDLService.class, PDA3501AIDLService.class, PDA3502AIDLService.class,
                PDA3503AIDLService.class, PDA3504AIDLService.class, PDA3505AIDLService.class,
                PDA3506AIDLService.class};
        int[] models = {888, 3501, 3502, 3503, 3504, 3505, 3506};
        for (int i = 0; i < services.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass = (Class<? extends Service>) services[i];
            try (Clients bound = new Clients(serviceClass)) {
                assertEquals(models[i], bound.client.getDeviceModel());
                assertEquals("1.0", bound.client.getServiceVersion());
            }
        }
    }

    @Test
    public void pda3502OutlivesItsTaskBeingRemovedAfterTheLastUnbind() {
        try (Clients bound = new Clients(PDA3502AIDLService.class)) {
            bound.service.onUnbind(new Intent(bound.service, PDA3502AIDLService.class));
            bound.service.onTaskRemoved(null);
        }
    }
}
