/*
 * String identifiers for sharing destinations. Callers match these exact values, so editing a
 * string changes which channel is selected.
 */
package com.quaviro.sdk.share.util;

/**
 * Description : [分享的渠道]
 */
public class ShareChannel {

    public static final String WX = "WXSceneSession";
    public static final String WXTL = "WXSceneTimeline";
    public static final String QZONE = "QZone";
    public static final String WEIBO = "weibo";
    public static final String QQ = "QQ";
    public static final String LINK = "Link";
    public static final String SMS = "SMS";
}
