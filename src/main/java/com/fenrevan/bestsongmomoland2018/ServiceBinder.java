package com.fenrevan.bestsongmomoland2018;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service it is bound to.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
