package com.quaviro.sled.util;

import android.os.Parcel;
import android.os.Parcelable;

/** A Parcelable as bytes and back (same process/version only). */
public class ParcelableUtil {

	public static byte[] marshall(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		try {
			parcelable.writeToParcel(parcel, 0);
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}

	public static Parcel unmarshall(byte[] bytes) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		parcel.setDataPosition(0);
		return parcel;
	}

	public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
		Parcel parcel = unmarshall(bytes);
		try {
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
