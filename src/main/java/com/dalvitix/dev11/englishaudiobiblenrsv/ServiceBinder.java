/*
 * Holds the service weakly, so a binder kept by a client does not keep the service alive, and
 * get() may then return null.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: the bound client reaches the service through serviceRef.
 */
public class ServiceBinder<S> extends Binder
{
	final WeakReference<S> serviceRef;

	ServiceBinder(S service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
