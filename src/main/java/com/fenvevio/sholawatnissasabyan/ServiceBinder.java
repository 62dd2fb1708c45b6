package com.fenvevio.sholawatnissasabyan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a local service to the clients bound to it. */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		this.serviceRef = new WeakReference<>(service);
	}
}
