/*
 * Turns a Serializable object graph into Base64 text and back, and makes deep copies by writing an
 * object to bytes and reading it again.
 */
package com.quaviro.sled.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Java serialization of an object to and from Base64 text. */
public class SerializeUtil {

	public static String objectToBase64(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		try {
			oos.writeObject(obj);
		} finally {
			// Closing flushes the object stream, so bos holds the whole graph before its bytes are
			// taken.
			oos.close();
		}
		// NO_WRAP gives a single line without line breaks; objectFromBase64 decodes it with
		// DEFAULT, which accepts this form.
		return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
	}

	/** A deep copy through Java serialization (the object graph must be Serializable). */
	@SuppressWarnings("unchecked")
	public static <T extends java.io.Serializable> T clone(T obj) throws IOException, ClassNotFoundException {
		if (obj == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		try {
			oos.writeObject(obj);
		} finally {
			oos.close();
		}
		// Reading the same bytes back builds new objects, so the copy shares no mutable state with
		// obj.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
		try {
			return (T) ois.readObject();
		} finally {
			ois.close();
		}
	}

	public static Object objectFromBase64(String base64) throws IOException, ClassNotFoundException {
		// A null text gives null; text that is not valid Base64 or not a serialized object throws.
		if (base64 == null)
			return null;
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}
}
