package com.allefen.jassmanak;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound service to its clients; the reference is weak so a dead service is not kept. */
public class LocalBinder<S> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check it.
     */
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
