package bingo.sso.client.android.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Creates the Apache HTTP clients the SSO client talks through. The app plugs in how https is set up
 * (createSchemeRegistryFunction) and hears of network failures (onNetworkErrorFunction).
 */
public class HttpUtils {
	public interface CreateSchemeRegistryFunction {
		SchemeRegistry create(String url) throws Exception;
	}

	public interface OnNetworkErrorFunction {
		void onError(Throwable ex);
	}

	public static CreateSchemeRegistryFunction createSchemeRegistryFunction;
	public static OnNetworkErrorFunction onNetworkErrorFunction;
	public static int connectTimeoutMs = 20000;
	public static int socketTimeoutMs = 30000;

	/**
	 * A client for the URL. It keeps the SSO session: the cookie store of the last SSO call
	 * (HttpClientUtils.cookieStore) is handed on.
	 */
	public static HttpClient getHttpClient(String url) throws Exception {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeoutMs);
		HttpConnectionParams.setSoTimeout(params, socketTimeoutMs);
		SchemeRegistry registry = null;
		if (createSchemeRegistryFunction != null)
			registry = createSchemeRegistryFunction.create(url);
		if (registry == null) {
			registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		}
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		DefaultHttpClient client = new DefaultHttpClient(ccm, params);
		if (HttpClientUtils.cookieStore != null)
			client.setCookieStore(HttpClientUtils.cookieStore);
		return client;
	}
}
