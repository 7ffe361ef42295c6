package bingo.touch.newcore;

/**
 * Keys of the header's "more" menu items; a page names the items it wants by these keys (comma
 * separated).
 */
public class Constants {
	public static final String NATIVE_REFRESH_BUTTON = "refresh";
	public static final String NATIVE_TOFRIENT_BUTTON = "toFriend";
	public static final String NATIVE_SHARE_BUTTON = "share";
	public static final String NATIVE_PASTE_BUTTON = "paste";
	public static final String NATIVE_BROSWER_BUTTON = "browser";
	public static final String NATIVE_DEBUGURL_BUTTON = "debugUrl";
}
