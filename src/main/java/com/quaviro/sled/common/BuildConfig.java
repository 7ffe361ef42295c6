package com.quaviro.sled.common;

/** Build switches of the common module. */
public final class BuildConfig {
	public static final boolean DEBUG = com.quaviro.sled.BuildConfig.DEBUG;
	public static final String LIBRARY_PACKAGE_NAME = "com.quaviro.sled.common";
	/** Baidu turn-by-turn navigation is not part of this build. */
	public static final boolean includeBaiduNavi = false;
}
