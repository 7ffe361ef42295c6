package me.zalnelix.okhttp3;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

import me.zalnelix.core.storage.Storage;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Keeps requests that must reach the server (the config's isRetryRequest) and sends them again
 * later. When such a request fails (no connection, or a 5xx answer) it is written to the config's
 * storage; retryTrigger() resends the stored ones through the config's client, at most every
 * minRetryDuration ms each, dropping them after maxRetryTimes tries or when older than life ms
 * (-1: no limit). Add the instance to an OkHttpClient as an interceptor to have requests recorded.
 */
public class RetryRequestInterceptor implements Interceptor {
	/** Header put on resent requests so a failed resend is not stored twice. */
	public static final String HEADER_RETRY_ID = "X-Retry-Request-Id";

	private static final RetryRequestInterceptor instance = new RetryRequestInterceptor();

	protected RetryConfig config;
	protected Storage storage;
	protected volatile boolean retrying;

	/** What to keep and how to resend it. */
	public static abstract class RetryConfig {
		/** Least time between two sends of one stored request, in ms. */
		public abstract long minRetryDuration();

		/** How long a stored request is kept, in ms; -1 for no limit. */
		public abstract long life();

		/** How many resends are tried; -1 for no limit. */
		public abstract int maxRetryTimes();

		/** Whether a failed request should be kept for a resend. */
		public abstract boolean isRetryRequest(Request request);

		protected abstract Storage storage(Context context);

		protected abstract OkHttpClient okHttpClient();
	}

	public static RetryRequestInterceptor getInstance() {
		return instance;
	}

	public synchronized void init(Context context, RetryConfig config) {
		this.config = config;
		this.storage = config.storage(context);
	}

	public synchronized boolean isInited() {
		return config != null && storage != null;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		RetryConfig c = config;
		boolean keep = c != null && request.header(HEADER_RETRY_ID) == null && c.isRetryRequest(request);
		Response response;
		try {
			response = chain.proceed(request);
		} catch (IOException e) {
			if (keep)
				save(request);
			throw e;
		}
		if (keep && response.code() >= 500)
			save(request);
		return response;
	}

	/** Stores the request for a later resend. */
	public synchronized void save(Request request) {
		if (storage == null)
			return;
		try {
			JSONObject json = new JSONObject();
			String id = UUID.randomUUID().toString();
			json.put("id", id);
			json.put("method", request.method());
			json.put("url", request.url().toString());
			JSONArray headers = new JSONArray();
			Headers h = request.headers();
			for (int i = 0; i < h.size(); i++)
				headers.put(new JSONArray().put(h.name(i)).put(h.value(i)));
			json.put("headers", headers);
			RequestBody body = request.body();
			if (body != null) {
				Buffer buffer = new Buffer();
				body.writeTo(buffer);
				json.put("body", Base64.encodeToString(buffer.readByteArray(), Base64.NO_WRAP));
				MediaType type = body.contentType();
				if (type != null)
					json.put("contentType", type.toString());
			}
			json.put("created", System.currentTimeMillis());
			json.put("tries", 0);
			json.put("lastTry", System.currentTimeMillis());
			storage.put(id, json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Resends the stored requests that are due, on a background thread. */
	public void retryTrigger() {
		synchronized (this) {
			if (!isInited() || retrying)
				return;
			retrying = true;
		}
		new Thread("RetryRequestInterceptor") {
			@Override
			public void run() {
				try {
					retryNow();
				} finally {
					retrying = false;
				}
			}
		}.start();
	}

	protected void retryNow() {
		RetryConfig c;
		Storage s;
		synchronized (this) {
			c = config;
			s = storage;
		}
		if (c == null || s == null)
			return;
		long now = System.currentTimeMillis();
		for (String key : s.getKeys()) {
			try {
				String text = s.get(key);
				if (text == null)
					continue;
				JSONObject json = new JSONObject(text);
				int tries = json.optInt("tries");
				if ((c.life() >= 0 && now - json.optLong("created") > c.life())
						|| (c.maxRetryTimes() >= 0 && tries >= c.maxRetryTimes())) {
					s.delete(key);
					continue;
				}
				if (tries > 0 && now - json.optLong("lastTry") < c.minRetryDuration())
					continue;
				boolean done;
				try {
					Response response = c.okHttpClient().newCall(toRequest(json)).execute();
					done = response.code() < 500;
					response.close();
				} catch (IOException e) {
					done = false;
				}
				if (done) {
					s.delete(key);
				} else {
					json.put("tries", tries + 1);
					json.put("lastTry", System.currentTimeMillis());
					s.put(key, json.toString());
				}
			} catch (Exception e) {
				s.delete(key);
			}
		}
	}

	protected Request toRequest(JSONObject json) throws Exception {
		Request.Builder builder = new Request.Builder().url(json.getString("url"));
		JSONArray headers = json.optJSONArray("headers");
		if (headers != null)
			for (int i = 0; i < headers.length(); i++) {
				JSONArray pair = headers.getJSONArray(i);
				builder.addHeader(pair.getString(0), pair.getString(1));
			}
		builder.header(HEADER_RETRY_ID, json.getString("id"));
		RequestBody body = null;
		if (json.has("body")) {
			String type = json.optString("contentType", null);
			body = RequestBody.create(type == null ? null : MediaType.parse(type), Base64.decode(json.getString("body"), Base64.DEFAULT));
		}
		builder.method(json.getString("method"), body);
		return builder.build();
	}
}
