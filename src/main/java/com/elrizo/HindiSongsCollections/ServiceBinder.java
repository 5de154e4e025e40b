package com.elrizo.HindiSongsCollections;

import android.os.Binder;

import java.lang.ref.WeakReference;

//
// Binder the services hand to bound screens: a weak reference back to the service.
//
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder( T service )
    {
        serviceReference = new WeakReference<>( service );
    }
}
