/*
 * Wraps the service that created it so that a client in the same process can reach it after
 * binding. reference.get() returns null once the service has been collected, and callers must
 * handle that.
 */
package com.torvevio.najwa.farouq.app.ma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service of this app returns from onBind. Clients in the same process read the
 * service itself through reference; the weak reference lets a destroyed service be collected.
 */
class ServiceBinder<S> extends Binder {

    final WeakReference<S> reference;

    ServiceBinder(S service) {
        reference = new WeakReference<>(service);
    }
}
