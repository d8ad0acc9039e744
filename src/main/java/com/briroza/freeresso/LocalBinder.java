package com.briroza.freeresso;

import android.os.Binder;

/** Hands a bound client the service itself. */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) { this.service = service; }

    public T getService() { return service; }
}
