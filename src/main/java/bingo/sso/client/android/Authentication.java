package bingo.sso.client.android;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of an SSO sign-in. mode is "ok" on success and "fail" when the server refuses the
 * account; the tokens are set on success.
 */
public class Authentication {
	public static final String MODE_OK = "ok";
	public static final String MODE_FAIL = "fail";

	protected String mode;
	protected Token token;
	protected Token accessToken;
	protected Token refreshToken;
	protected String cipherToken;
	protected String serviceTicket;
	protected String error;
	protected Map<String, String> attributes = new HashMap<String, String>();

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public boolean isSuccess() {
		return mode != null && mode.trim().contains(MODE_OK);
	}

	/** The sign-in (ticket granting) token of the SSO session. */
	public Token getToken() {
		return token;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	public Token getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(Token accessToken) {
		this.accessToken = accessToken;
	}

	public Token getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(Token refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getCipherToken() {
		return cipherToken;
	}

	public void setCipherToken(String cipherToken) {
		this.cipherToken = cipherToken;
	}

	public String getServiceTicket() {
		return serviceTicket;
	}

	public void setServiceTicket(String serviceTicket) {
		this.serviceTicket = serviceTicket;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}
}
