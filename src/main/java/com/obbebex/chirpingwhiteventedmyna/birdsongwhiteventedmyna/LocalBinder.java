package com.obbebex.chirpingwhiteventedmyna.birdsongwhiteventedmyna;

import android.os.Binder;

/** Hands a bound client of this process the service itself. */
public class LocalBinder<T> extends Binder {
    /**
     * The reference passed in; it can only be used by clients in the same process.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
