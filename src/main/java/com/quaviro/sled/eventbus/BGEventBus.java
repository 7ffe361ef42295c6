/*
 * Gives the app one shared pair of Guava buses, a synchronous EventBus and an AsyncEventBus, each
 * created on first use. Register and unregister calls go to the matching bus.
 */
package com.quaviro.sled.eventbus;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.Executors;

public class BGEventBus {
	private static volatile BGEventBus mInstance = null;
	private volatile EventBus mEventBus;
	private volatile AsyncEventBus mAsyncEventBus;

	/**
	 * Double-checked locking on the class object; the volatile fields make the fully built object
	 * visible to other threads.
	 */
	public static BGEventBus getInstance() {
		if (mInstance == null) {
			synchronized (BGEventBus.class) {
				if (mInstance == null) {
					mInstance = new BGEventBus();
				}
			}
		}
		return mInstance;
	}

	public EventBus getEventBus() {
		if (mEventBus == null) {
			synchronized (BGEventBus.class) {
				if (mEventBus == null) {
					mEventBus = new EventBus();
				}
			}
		}
		return mEventBus;
	}
	
	public AsyncEventBus getAsyncEventBus(){
		if (mAsyncEventBus == null) {
			synchronized (BGEventBus.class) {
				if (mAsyncEventBus == null) {
					// Async subscribers run on a cached thread pool, which reuses idle threads and
					// adds new ones as needed.
					mAsyncEventBus = new AsyncEventBus(Executors.newCachedThreadPool());
				}
			}
		}
		return mAsyncEventBus;
	}

	public void registerEventBus(Object object) {
		getEventBus().register(object);
	}

	/**
	 * Guava throws when the object was never registered. That is swallowed, so a repeated
	 * unregister does nothing.
	 */
	public void unregisterEventBus(Object object) {
		try {
			getEventBus().unregister(object);
		} catch (Exception e) {
		}
	}

	public void registerAsyncEventBus(Object object){
		getAsyncEventBus().register(object);
	}
	public void unregisterAsyncEventBus(Object object){
		try {
			getAsyncEventBus().unregister(object);
		} catch (Exception e) {
		}
	}
}
