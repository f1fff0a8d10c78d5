/*
 * Wraps a service object in a Binder, so a client bound in the same process can call the service
 * directly.
 */
package com.rennelin.lagubestmalaysia90;

import android.os.Binder;

/**
 * Binder handed to clients in the same process, giving them the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
