/*
 * String identifiers for kinds of shared content, from plain text to files. They are matched as
 * exact, case-sensitive strings.
 */
package com.quaviro.sdk.share.util;

/**
 * Description : 分享的类型
 */
public class ShareType {
	public final static String TEXT = "Text";
	public final static String IMAGETEXT = "ImageText";
	public final static String APP = "App";
	public final static String VOICE = "Voice";
	public final static String VIDEO = "Video";
	public final static String MUSIC = "Music";
	public final static String WEBPAGE = "Webpage";
	public final static String FILE = "File";
}
