package com.miritix.nathanielbassey;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a client in the same process gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * The binder keeps the service reachable while clients hold it.
	 */
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
