/*
 * Lets a bound client reach the service object itself, so it calls the service's methods directly
 * in the same process.
 */
package com.dalvitix.dev28.hymnplayer;

import android.os.Binder;

/** The Binder a service returns from onBind, giving a bound client the service itself. */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return this.service;
    }
}
