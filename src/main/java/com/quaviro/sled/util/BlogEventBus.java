package com.quaviro.sled.util;

import com.google.common.eventbus.EventBus;

/** The event bus of the microblog screens (blog changes, comments, praises...). */
public class BlogEventBus {
	private static volatile BlogEventBus instance;
	private final EventBus eventBus = new EventBus("blog");

	public static BlogEventBus getInstance() {
		if (instance == null) {
			synchronized (BlogEventBus.class) {
				if (instance == null)
					instance = new BlogEventBus();
			}
		}
		return instance;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void registerEventBus(Object object) {
		eventBus.register(object);
	}

	/** Unregistering an object that is not registered is ignored. */
	public void unregisterEventBus(Object object) {
		try {
			eventBus.unregister(object);
		} catch (Exception ignored) {
		}
	}
}
