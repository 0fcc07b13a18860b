package com.miberen.howyoulikethat.newsong.bestsong.lagublackpink;

import android.os.Binder;

/**
 * Hands a bound client the service itself; client and service share one process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
