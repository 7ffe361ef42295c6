/*
 * Sends form-encoded POST requests through a client from HttpUtils and keeps that client's cookie
 * store in a shared static field. A failed host lookup is retried after an 800 ms pause, counted
 * per thread. Any other failure, or the last host failure, goes to
 * HttpUtils.onNetworkErrorFunction and is rethrown. The other helpers turn maps and response
 * streams into request or text form.
 */
package bingo.sso.client.android.utils;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class HttpClientUtils {
	/**
	 * Replaced after every successful post, so it holds the cookie store of the most recently used
	 * client on any thread.
	 */
	public static CookieStore cookieStore;
	/**
	 * Optional hook run before each request, after the two fixed headers are added, to add or
	 * change entries in the list.
	 */
	public static Method.Action1<List<Header>> onInitHeadersListener;
	
	/**
	 * POST请求
	 * @param url 网络地址
	 * @param data 请求体对象
	 * @return 输出
	 */
	public static HttpResponse post(String url, Map<String, String> data) throws Exception {
		try{
			// Runs again on each retry, since the recursive call passes the URL already rewritten
			// here.
			url = ATCompileUtil.checkReplaceUrl(url);
			
			HttpClient httpClient = HttpUtils.getHttpClient(url);			
			HttpPost httppost = new HttpPost(url); //创建HttpPost对象

			if(data != null && !data.isEmpty()){
				httppost.setEntity(new UrlEncodedFormEntity(toNameValuePairList(data)));
			}
			
			List<Header> headers = new ArrayList<Header>();
			
			headers.add(new BasicHeader("X-Requested-With", "XMLHttpRequest"));
			headers.add(new BasicHeader("ClientType", "android"));
			if(onInitHeadersListener != null){
				onInitHeadersListener.invoke(headers);
			}
			// Set as the client's default headers, so they go out with the execute call below
			// without being added to the request itself.
			httpClient.getParams().setParameter("http.default-headers", headers);
			httpClient.getParams().setParameter("http.protocol.element-charset", "UTF-8");

			HttpResponse response = httpClient.execute(httppost); //执行POST方法
			boolean isTest = false;
			if(isTest){throw new UnknownHostException();}
			cookieStore = ((AbstractHttpClient)httpClient).getCookieStore();

			retryCounts.set(0);
			return response;
		} catch(UnknownHostException uhex){
			LogPrint.debug("UnknownHostException", "retryCount:" + retryCounts.get());
			// Trace: the counter reads 0, 1 and 2 on the first three failures, and each of those
			// is retried; at 3 the error is thrown, so four attempts are made in all.
			if(retryCounts.get() >= 3){
				retryCounts.set(0);
				uhex.printStackTrace();
				if(HttpUtils.onNetworkErrorFunction != null){
					HttpUtils.onNetworkErrorFunction.onError(uhex);
				}
				throw uhex;
			}else{
				retryCounts.set(retryCounts.get() + 1);
			}
			
			try {
				Thread.sleep(800);
			} catch (Exception e) {
			}
	        return post(url, data);
		} catch (Exception e) {
			retryCounts.set(0);
			e.printStackTrace();
			if(HttpUtils.onNetworkErrorFunction != null){
				HttpUtils.onNetworkErrorFunction.onError(e);
			}
			throw e;
		}
	}
	/**
	 * Per-thread, so concurrent requests on different threads keep separate retry budgets; reset
	 * to 0 on success and on other errors.
	 */
	private static final ThreadLocal<Integer> retryCounts = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return 0;
		}
	};
	private static List<NameValuePair> toNameValuePairList(Map<String, String> content){
		if (content.isEmpty()) {
			return null;
		}
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for(String key : content.keySet()){
			nameValuePairs.add(new BasicNameValuePair(key, content.get(key)));
		}
		
		return nameValuePairs;
	}
	/**
	 * Example: {"q":"a b"} becomes "q=a+b"; keys are joined with "&" in map iteration order.
	 */
	private String toFormUrlencode(Map<String, String> content){
		if (content.isEmpty()) {
			return "";
		}
		try {
			boolean isFirst = true;
			StringBuilder sb = new StringBuilder();
			for(String key : content.keySet()){
				if(isFirst){
					isFirst = !isFirst;
				}else{
					sb.append("&");
				}
				sb.append(URLEncoder.encode(key, "UTF-8"));
				sb.append("=");
				sb.append(URLEncoder.encode(content.get(key), "UTF-8"));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	private static String toString(InputStream response)
			throws IOException {
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader bufferReader = null;
		InputStreamReader inputStreamReader = new InputStreamReader(response,
				"UTF-8");
		bufferReader = new BufferedReader(inputStreamReader);
		// readLine drops line terminators, so "a\nb" becomes "ab".
		while ((line = bufferReader.readLine()) != null) {
			sb.append(line);
		}
		return sb != null ? sb.toString() : null;
	}
}
