package bingo.sso.client.android;

/**
 * A token issued by the SSO server: its value and when it expires (epoch milliseconds, -1 when unknown).
 */
public class Token {
	protected String id;
	protected long expires = -1;

	public Token() {
	}

	public Token(String id, long expires) {
		this.id = id;
		this.expires = expires;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getExpires() {
		return expires;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public boolean isExpired() {
		return expires > 0 && System.currentTimeMillis() >= expires;
	}

	@Override
	public String toString() {
		return id;
	}
}
