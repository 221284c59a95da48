package com.mivorio.dev545270.app764475;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients. It holds the service weakly, so get() returns
 * null once the service has gone.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * A client holding the binder does not keep the service from being collected.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
