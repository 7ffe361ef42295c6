/*
 * Collects request settings in fields through chained calls. The network is touched only on the
 * first call to code() or body(), which runs execute and caches the status and the response text.
 * The request body is kept in memory as bytes, whether it was given as text, form params or a
 * stream. Statuses from 400 up read the error stream, so their body is still returned, while
 * IOExceptions from connecting or reading come out wrapped in the unchecked HttpRequestException.
 */
package bingo.touch.newcore.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A small fluent HTTP request over HttpURLConnection: build with get/post, set timeouts, headers and the
 * body, then read code() and body(). I/O failures are thrown as HttpRequestException.
 */
public class HttpRequest {

	/**
	 * Unchecked, so fluent call sites need no throws clause. The IOException is kept as the cause.
	 */
	public static class HttpRequestException extends RuntimeException {
		public HttpRequestException(IOException cause) {
			super(cause);
		}
	}

	private final String url;
	private final String method;
	private HttpURLConnection connection;
	/**
	 * Timeouts are in milliseconds, as HttpURLConnection expects: 30 seconds each unless changed
	 * before the first code() or body().
	 */
	private int connectTimeout = 30000;
	private int readTimeout = 30000;
	private Map<String, String> headers;
	private String contentType;
	private byte[] body;
	/**
	 * Boxed so that null can mean "not yet executed". It is set once execute reaches the response.
	 */
	private Integer code;
	private String responseBody;

	public HttpRequest(CharSequence url, String method) {
		this.url = url.toString();
		this.method = method;
	}

	/** A GET whose params are added to the query (URL-encoded when encode is true). */
	public static HttpRequest get(CharSequence baseUrl, Map<?, ?> params, boolean encode) {
		StringBuilder sb = new StringBuilder(baseUrl);
		if (params != null && !params.isEmpty()) {
			// Appends with '&' when the base URL already has a query. For example, base "a?x=1"
			// with {y: 2} gives "a?x=1&y=2".
			char sep = baseUrl.toString().contains("?") ? '&' : '?';
			for (Map.Entry<?, ?> e : params.entrySet()) {
				// Without encode, the caller must supply text that is already valid in a query.
				// Null keys or values become "null" either way.
				sb.append(sep).append(encode ? encodeText(String.valueOf(e.getKey())) : String.valueOf(e.getKey()))
						.append('=').append(encode ? encodeText(String.valueOf(e.getValue())) : String.valueOf(e.getValue()));
				sep = '&';
			}
		}
		return new HttpRequest(sb, "GET");
	}

	public static HttpRequest post(CharSequence url) {
		return new HttpRequest(url, "POST");
	}

	private static String encodeText(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public HttpRequest connectTimeout(int timeout) {
		connectTimeout = timeout;
		return this;
	}

	public HttpRequest readTimeout(int timeout) {
		readTimeout = timeout;
		return this;
	}

	public HttpRequest headers(Map<String, String> headers) {
		// The map is kept by reference and read only when the request runs.
		this.headers = headers;
		return this;
	}

	public HttpRequest contentType(String type, String charset) {
		// For example, ("application/json", "UTF-8") gives "application/json; charset=UTF-8".
		contentType = charset == null ? type : type + "; charset=" + charset;
		return this;
	}

	/** Sends params as an urlencoded form. */
	public HttpRequest form(Map<?, ?> params, String charset) {
		// The charset governs only the percent-encoding, and send stores the resulting text as
		// UTF-8 bytes. No Content-Type is set here, so call contentType as well if the server
		// needs one.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> e : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			try {
				sb.append(URLEncoder.encode(String.valueOf(e.getKey()), charset)).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), charset));
			} catch (UnsupportedEncodingException ex) {
				throw new IllegalArgumentException(ex);
			}
		}
		return send(sb);
	}

	public HttpRequest send(CharSequence value) {
		try {
			// A later send replaces the earlier body instead of appending to it.
			body = value.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	public HttpRequest send(InputStream input) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads the stream to its end into memory. The stream is not closed here, so closing
			// it stays with the caller.
			while ((n = input.read(buf)) > 0)
				bos.write(buf, 0, n);
			body = bos.toByteArray();
			return this;
		} catch (IOException e) {
			throw new HttpRequestException(e);
		}
	}

	private void execute() {
		// Runs only once: later code() or body() calls reuse the cached results. A failure before
		// the status arrives leaves code null, so the next call tries again.
		if (code != null)
			return;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet())
					connection.setRequestProperty(e.getKey(), e.getValue());
			}
			if (contentType != null)
				connection.setRequestProperty("Content-Type", contentType);
			// Output is enabled only when a body is set, so a plain GET sends none.
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				os.write(body);
				os.close();
			}
			code = connection.getResponseCode();
			// From 400 up the body is in the error stream, which may be null. A null stream is
			// replaced by an empty one, so body() returns "" instead of failing.
			InputStream is = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (is == null)
				is = new ByteArrayInputStream(new byte[0]);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			is.close();
			// The response is decoded as UTF-8 whatever charset the server declares.
			responseBody = bos.toString("UTF-8");
		} catch (IOException e) {
			throw new HttpRequestException(e);
		} finally {
			// The connection is released after every attempt, success or failure, since the whole
			// body has already been read into memory.
			if (connection != null)
				connection.disconnect();
		}
	}

	public int code() {
		execute();
		return code;
	}

	public String body() {
		execute();
		return responseBody;
	}
}
