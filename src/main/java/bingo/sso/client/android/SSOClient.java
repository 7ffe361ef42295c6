package bingo.sso.client.android;

import android.util.Base64;

import bingo.sso.client.android.login.LoginHandler;
import bingo.sso.client.android.utils.HttpUtils;
import bingo.sso.client.android.utils.OpenIdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * OAuth2 client of the SSO server: password and refresh-token grants on {base}/oauth2/token, with the
 * client id and secret as HTTP Basic credentials.
 */
public class SSOClient {
	protected final String clientId;
	protected final String clientSecret;
	protected final String ssoBaseEndpoint;

	public SSOClient(String clientId, String clientSecret, String ssoBaseEndpoint) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.ssoBaseEndpoint = ssoBaseEndpoint;
	}

	public String getTokenEndpoint() {
		String base = ssoBaseEndpoint;
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base + "/oauth2/token";
	}

	/** Password grant. */
	public Authentication authenticate(Credentials credentials) throws AuthenticationException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "password"));
		form.add(new BasicNameValuePair("username", credentials.getUsername()));
		form.add(new BasicNameValuePair("password", credentials.getPassword()));
		return requestToken(form, credentials);
	}

	/** Refresh-token grant. */
	public Authentication refresh(String refreshToken) throws AuthenticationException {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "refresh_token"));
		form.add(new BasicNameValuePair("refresh_token", refreshToken));
		return requestToken(form, null);
	}

	protected Authentication requestToken(List<NameValuePair> form, Credentials credentials) throws AuthenticationException {
		try {
			HttpClient client = HttpUtils.getHttpClient(getTokenEndpoint());
			HttpPost post = new HttpPost(getTokenEndpoint());
			if (clientId != null) {
				String basic = Base64.encodeToString((clientId + ":" + (clientSecret == null ? "" : clientSecret)).getBytes("UTF-8"), Base64.NO_WRAP);
				post.setHeader("Authorization", "Basic " + basic);
			}
			if (credentials != null && credentials.getLoginMode() != null)
				post.setHeader("LoginMode", credentials.getLoginMode().name());
			post.setHeader("ClientType", "android");
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = client.execute(post);
			int status = response.getStatusLine().getStatusCode();
			Map params = OpenIdUtils.parseResponse(response.getEntity() == null ? null : response.getEntity().getContent());
			if (status == 401 || status == 400) {
				String error = OpenIdUtils.get(params, "error_description", "error");
				throw new AuthenticationFailModeException(error != null ? error : "HTTP " + status);
			}
			if (status < 200 || status >= 300)
				throw new AuthenticationException("SSO server replied HTTP " + status);
			return LoginHandler.staticParseAuthentication(LoginHandler.staticCreateAuthentication(), credentials, params);
		} catch (AuthenticationException e) {
			throw e;
		} catch (Exception e) {
			if (HttpUtils.onNetworkErrorFunction != null)
				HttpUtils.onNetworkErrorFunction.onError(e);
			throw new AuthenticationException(e);
		}
	}
}
