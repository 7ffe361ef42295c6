/*
 * Checked exception for a missing user configuration; the no-argument constructor supplies a fixed
 * message.
 */
package bingo.sso.client.android.utils;

public class NoUserConfigException extends Exception {

	private static final long serialVersionUID = 1527241816388234901L;

	public NoUserConfigException() {
		super("co3 user not config exception.");
	}
	public NoUserConfigException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
