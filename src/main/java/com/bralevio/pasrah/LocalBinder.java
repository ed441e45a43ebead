/*
 * Wraps a service instance so that a client bound in the same process can cast the IBinder it
 * receives and call getService to reach the object directly.
 */
package com.bralevio.pasrah;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind, so that a client in the same process gets the
 * service itself from it.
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
