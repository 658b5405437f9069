package com.torvirel.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Robolectric;

/** A service created and bound as the system does it for a client app. */
public final class Clients implements AutoCloseable {
    public final Service service;
    public final IZKCService client;
    /** The same service as another process sees it: every call is marshalled through a Parcel. */
    public final IZKCService remote;
    private final Intent intent;

    public Clients(Class<? extends Service> serviceClass) {
        service = Robolectric.buildService(serviceClass).create().get();
        intent = new Intent(service, serviceClass);
        final IBinder binder = service.onBind(intent);
        client = IZKCService.Stub.asInterface(binder);
        remote = IZKCService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });
    }

    @Override
    public void close() {
        service.onUnbind(intent);
        service.onDestroy();
    }
}
