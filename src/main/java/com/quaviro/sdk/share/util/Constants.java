/*
 * Holds one shared integer constant named version.
 */
package com.quaviro.sdk.share.util;

public class Constants {

	public static final int version = 1;
}
