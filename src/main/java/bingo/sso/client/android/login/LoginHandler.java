package bingo.sso.client.android.login;

import bingo.sso.client.android.Authentication;
import bingo.sso.client.android.AuthenticationFailModeException;
import bingo.sso.client.android.Credentials;
import bingo.sso.client.android.Token;
import bingo.sso.client.android.utils.OpenIdUtils;

import java.util.Map;

/**
 * Turns an SSO sign-in reply (OpenID extension fields or an OAuth2 token reply, already read into a
 * map by OpenIdUtils) into an Authentication.
 */
public class LoginHandler {

	public static Authentication staticCreateAuthentication() {
		return new Authentication();
	}

	/**
	 * Fills authentication from the reply. Mode "id_res" (OpenID positive assertion) or a reply
	 * carrying an access token counts as "ok". A "fail" reply throws AuthenticationFailModeException
	 * with the server's description.
	 */
	public static Authentication staticParseAuthentication(Authentication authentication, Credentials credentials, Map params)
			throws AuthenticationFailModeException {
		if (authentication == null)
			authentication = staticCreateAuthentication();
		String accessToken = OpenIdUtils.get(params, "openid.ex.oauth_access_token", "openid.ex.access_token", "access_token");
		String refreshToken = OpenIdUtils.get(params, "openid.ex.oauth_refresh_token", "openid.ex.refresh_token", "refresh_token");
		String error = OpenIdUtils.get(params, "openid.ex.error_description", "error_description", "openid.ex.error", "error");
		String mode = OpenIdUtils.get(params, "openid.mode", "mode");
		if (mode == null || "id_res".equals(mode)) {
			mode = accessToken != null ? Authentication.MODE_OK : (error != null || mode == null ? Authentication.MODE_FAIL : mode);
		}
		authentication.setMode(mode);
		authentication.setError(error);
		if (Authentication.MODE_FAIL.equals(mode)) {
			throw new AuthenticationFailModeException(error != null ? error : "sign-in refused");
		}

		long expires = toExpiry(OpenIdUtils.get(params, "openid.ex.oauth_access_token_expires", "openid.ex.expires_in", "expires_in"));
		if (accessToken != null)
			authentication.setAccessToken(new Token(accessToken, expires));
		if (refreshToken != null) {
			long refreshExpires = toExpiry(OpenIdUtils.get(params, "openid.ex.oauth_refresh_token_expires", "refresh_expires_in"));
			authentication.setRefreshToken(new Token(refreshToken, refreshExpires));
		}
		String tgt = OpenIdUtils.get(params, "openid.ex.token", "openid.ex.tgt", "tgt", "login_token");
		authentication.setToken(new Token(tgt, -1));
		authentication.setCipherToken(OpenIdUtils.get(params, "openid.ex.cipher_token", "cipher_token"));
		authentication.setServiceTicket(OpenIdUtils.get(params, "openid.ex.service_ticket", "service_ticket"));
		for (Object key : params.keySet()) {
			Object value = params.get(key);
			authentication.getAttributes().put(String.valueOf(key), value == null ? null : String.valueOf(value));
		}
		return authentication;
	}

	/** A lifetime in seconds becomes an absolute time in milliseconds; -1 when absent. */
	protected static long toExpiry(String seconds) {
		if (seconds == null)
			return -1;
		try {
			return System.currentTimeMillis() + Long.parseLong(seconds.trim()) * 1000L;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
