package bingo.sso.client.android;

/**
 * Configures an SSOClient: the client id and secret the app is registered with and the SSO base URL.
 */
public class SSOClientBuilder {
	protected String clientId;
	protected String clientSecret;
	protected String ssoBaseEndpoint;

	public SSOClientBuilder setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public SSOClientBuilder setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
		return this;
	}

	public SSOClientBuilder setSsoBaseEndpoint(String ssoBaseEndpoint) {
		this.ssoBaseEndpoint = ssoBaseEndpoint;
		return this;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getSsoBaseEndpoint() {
		return ssoBaseEndpoint;
	}

	public SSOClient build() {
		if (ssoBaseEndpoint == null || ssoBaseEndpoint.length() == 0)
			throw new IllegalStateException("SSO base endpoint not set");
		return new SSOClient(clientId, clientSecret, ssoBaseEndpoint);
	}
}
