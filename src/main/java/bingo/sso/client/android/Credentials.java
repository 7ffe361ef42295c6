package bingo.sso.client.android;

/**
 * A user's sign-in data for the SSO password grant.
 */
public class Credentials {
	/**
	 * How the client signs in, sent to the SSO server as the LoginMode header:
	 * auto (saved credentials), manual (typed by the user), force (take over another device's session).
	 */
	public enum LoginMode {
		auto, manual, force
	}

	protected String username;
	protected String password;
	protected LoginMode loginMode = LoginMode.auto;

	public Credentials() {
	}

	public Credentials(String username, String password, LoginMode loginMode) {
		this.username = username;
		this.password = password;
		if (loginMode != null)
			this.loginMode = loginMode;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public LoginMode getLoginMode() {
		return loginMode;
	}

	public void setLoginMode(LoginMode loginMode) {
		this.loginMode = loginMode;
	}
}
