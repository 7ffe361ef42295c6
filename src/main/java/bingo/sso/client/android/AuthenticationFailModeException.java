package bingo.sso.client.android;

/**
 * The SSO server answered with mode "fail": the account may not sign in (locked, disabled,
 * password changed); saved credentials must not be retried.
 */
public class AuthenticationFailModeException extends AuthenticationException {
	private static final long serialVersionUID = 1L;

	public AuthenticationFailModeException(String message) {
		super(message);
	}
}
