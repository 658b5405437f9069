package com.torvirel.aidl;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;

/** A service created and bound as the system does it for a client app. */
public final class Clients implements AutoCloseable {
    public final Service service;
    public final IZKCService client;
    private final Intent intent;

    public Clients(Class<? extends Service> serviceClass) {
        service = Robolectric.buildService(serviceClass).create().get();
        intent = new Intent(service, serviceClass);
        client = IZKCService.Stub.asInterface(service.onBind(intent));
    }

    @Override
    public void close() {
        service.onUnbind(intent);
        service.onDestroy();
    }
}
