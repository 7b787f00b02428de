package com.mivorio.dev673306.app704330;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the weak reference lets a destroyed service be collected
 * while a client still holds the binder.
 */
class ServiceBinder<T> extends Binder {

	/**
	 * get() returns null once the service has been collected.
	 */
	final WeakReference<T> serviceReference;

	ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
