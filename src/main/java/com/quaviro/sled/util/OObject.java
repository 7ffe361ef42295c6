package com.quaviro.sled.util;

/** A mutable holder, for results handed out of callbacks and inner classes. */
public class OObject<T> {
	protected T value;

	public OObject() {
	}

	public OObject(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
