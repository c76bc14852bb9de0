package com.callevio.khotablharamayinaqwa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: it holds a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
