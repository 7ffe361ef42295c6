package bingo.sso.client.android;

/**
 * The SSO server could not sign the user in (bad reply, refused credentials, network failure).
 */
public class AuthenticationException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticationException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
