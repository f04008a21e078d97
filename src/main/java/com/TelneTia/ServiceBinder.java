package com.TelneTia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands out; it holds the service itself.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
