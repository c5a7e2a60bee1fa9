/*
 * Wraps the service in a weak reference inside a Binder, so a client must check get() for null
 * because the service may already be collected.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services. Clients cast it and read the service from
 * serviceReference; the weak reference keeps a leaked binder from holding the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
