package com.Alnonor.Williams.Songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it only carries the service itself, since
 * clients run in the same process and call it directly.
 */
public class LocalBinder<T> extends Binder {
    // Weak, so a client that keeps the binder after unbinding does not keep a destroyed service alive.
    public final WeakReference<T> serviceRef;

    /**
     * get() returns null once the service has been collected, so clients must check it.
     */
    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
