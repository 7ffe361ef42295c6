package com.quaviro.sled.util;

import com.google.common.eventbus.EventBus;

/** The app-wide event bus for UI changes that several screens follow. */
public class CommonEventBus {
	private static volatile CommonEventBus instance;
	private final EventBus eventBus = new EventBus("common");

	/** The chat background of a conversation was changed. */
	public static class ChatBackgroundModel {
		public int talkWithType;
		public String talkWithId;

		public ChatBackgroundModel() {
		}

		public ChatBackgroundModel(int talkWithType, String talkWithId) {
			this.talkWithType = talkWithType;
			this.talkWithId = talkWithId;
		}
	}

	public static CommonEventBus getInstance() {
		if (instance == null) {
			synchronized (CommonEventBus.class) {
				if (instance == null)
					instance = new CommonEventBus();
			}
		}
		return instance;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void post(Object event) {
		eventBus.post(event);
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
