package com.velsafen.tafsir.coran;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the services' onBind. Clients read the service from serviceRef; the weak
 * reference lets a destroyed service be collected while a client still holds the binder.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
