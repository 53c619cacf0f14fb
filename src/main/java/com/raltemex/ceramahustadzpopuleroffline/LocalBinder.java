package com.raltemex.ceramahustadzpopuleroffline;

import android.os.Binder;

/**
 * Binder for clients in the same process: it hands them the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Works only for clients in the same process as the service.
     */
    public T getService() {
        return service;
    }
}
