package bingo.lightapp;

import android.text.TextUtils;

import com.quaviro.sled.http.SsoService;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * The access token a light app uses: one authorised for the app's SSO client id, fetched on first use and
 * kept until refreshAccessToken. Without a client id it is the signed-in user's own token.
 */
public class TokenManager {
	private final String clientId;
	private String accessToken;

	public TokenManager(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}

	/** The cached token, fetched first when there is none; null when fetching fails. */
	public synchronized String getAccessToken() {
		if (TextUtils.isEmpty(accessToken)) {
			try {
				refreshAccessToken();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return accessToken;
	}

	/** Fetches a new token, replacing the cached one. */
	public synchronized void refreshAccessToken() throws Exception {
		if (TextUtils.isEmpty(clientId)) {
			accessToken = SsoService.getAccessToken();
			return;
		}
		try {
			accessToken = ModuleApiManager.getAuthApi().authorizeClientAccessToken(clientId);
		} catch (Exception e) {
			throw e;
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}
}
