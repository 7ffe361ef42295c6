/*
 * Sends HTTP requests and returns the response as text, bytes or a stream. getResponseString posts
 * a SOAP body over HttpURLConnection. doPostRequest and getStringByPost send six form fields plus
 * a header through Apache DefaultHttpClient, and report failures as marker strings. The getBytes,
 * getInputStream and getString methods build a fresh client per call through buildClient, run one
 * of the two private getRequest helpers and shut the client down in finally. buildClient reads the
 * preferred APN row from the telephony provider and sets a WAP proxy when the device is not on
 * Wi-Fi. Failures in that group surface as ErrorThrowable carrying a string key such as
 * "network.io.exception".
 */
package com.evdalix.android.phone.framework.net.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evdalix.android.phone.framework.net.report.PostBody;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	/**
	 * Classifies the preferred APN; of these values only CTWAP and CMWAP make buildClient set a
	 * proxy.
	 */
	public enum APNType {
		// cmwap接入点，代理ip为10.0.0.172 端口为80
		CMWAP,
		// cmnet接入点，代理ip和端口为空
		CMNET,
		/**
		 * Returned when the APN row is missing, matches no rule below, or cannot be read.
		 */
		Unknow,
		// ctwap接入点，代理ip为10.0.0.200 端口为80
		CTWAP,
		// ctnet接入点，代理ip和端口为空
		CTNET,
		// 3gnet接入点，代理ip和端口为空
		_3GNET,
		// 3gwap接入点，代理ip和端口不为空
		_3GWAP
	}

	public static final String CTPROXY = "10.0.0.200";
	public static final String CMPROXY = "10.0.0.172";
	/**
	 * Kept as a string and turned into an int with Integer.parseInt each time buildClient picks a
	 * proxy.
	 */
	public static final String PROT = "80";
	/**
	 * Eager singleton created when the class loads; the private constructor stops other instances.
	 */
	private static HttpUtil _inst = new HttpUtil();
	public static final String tag = HttpUtil.class.getSimpleName();
	/**
	 * Content URI of the preferred APN row read by getCurrentUsedAPNType.
	 */
	public static Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");

	private HttpUtil() {

	}

	/**
	 * HttpUtil实例
	 * 
	 * @return
	 */
	public static HttpUtil getInstance() {
		return _inst;
	}

	/**
	 * 获取服务端远程http响应的字符串
	 * 
	 * @param urlPath
	 *            url地址
	 * @param method
	 *            SOAPAction中的方法名
	 * @param paramXML
	 *            SOAP
	 * @param encoding
	 *            字符串的编码
	 * @return String 返回服务器http响应的信息，响应码不为200时返回null
	 * @throws ErrorThrowable
	 */
	public String getResponseString(String urlPath,String method, String paramXML, String encoding)throws ErrorThrowable {
		// result collects the body line by line with "\n" after each line, so a body "a\r\nb"
		// comes back as "a\nb\n"; a non-200 status gives null, and URL and I/O failures become
		// ErrorThrowable.
		HttpURLConnection urlConnection = null;
		String result="";
		try {
			URL url = new URL(urlPath);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");

            // Content-Length is taken from paramXML.getBytes(), the same default-charset bytes
            // written below, so the length matches what is sent; paramXML must not be null.
            urlConnection.setRequestProperty( "Content-Length",String.valueOf(paramXML.getBytes().length));
            urlConnection.setRequestProperty("SOAPAction", "http://gateway.example/WSGateT/"+method);//设置SOAPAction头部
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(10000);   
            urlConnection.setConnectTimeout(10000);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // The body must be fully written and its stream closed before getResponseCode, which
            // reads the server's reply.
            urlConnection.connect();
            OutputStream out = urlConnection.getOutputStream();
            out.write(paramXML.getBytes());
            out.close();
            MyLog.i("接口状态："+urlConnection.getResponseCode());
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                // The reply is decoded with the caller's encoding argument, not with the charset
                // named in the request header.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), encoding));  
                String inputline = "";
				while ((inputline = br.readLine()) != null) {
					result += inputline + "\n";
				}
				br.close();
    			return result;
            }else{
            	return null;
            }
            
		} catch (MalformedURLException e) {
			throw new ErrorThrowable("network.url.format");
		} catch (IOException e) {
			throw new ErrorThrowable("network.io.exception");
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	/**
	 * 调用POST接口
	 * 
	 * @param requestUrl
	 * @param postBody
	 * @return
	 */
	public String doPostRequest(String requestUrl, PostBody postBody) throws ErrorThrowable{
		// The six form fields are read from postBody before the try block, so a null postBody
		// throws here instead of producing an error string.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(RouteName, postBody.getRouteName()));
		params.add(new BasicNameValuePair(UserAccount, postBody.getUserAccount()));
		params.add(new BasicNameValuePair(AppID, postBody.getAppID()));
		params.add(new BasicNameValuePair(ResponseType, postBody.getResponseType()));		
		params.add(new BasicNameValuePair(AppInfo, postBody.getAppInfo()));
		params.add(new BasicNameValuePair(Parameters, postBody.getParameters()));		
		
		String result;
		DefaultHttpClient httpClient = null;
		try {
			HttpPost httpPost = new HttpPost(requestUrl);
			httpPost.addHeader(WSHeader, postBody.getWSHeader());
			HttpParams httpParameters = new BasicHttpParams();

			// Timeouts come from FrameworkNetConfig rather than the fixed 10000 ms used by
			// buildClient, and no APN proxy is applied on this path.
			int timeoutConnection = FrameworkNetConfig.getConnectionTimeout();
			int timeoutSocket = FrameworkNetConfig.getSocketTimeout();
			HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
			httpPost.setEntity(entity);
			httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			MyLog.i("接口状态= "+statusCode);
			// A status other than 200 becomes a text result: for 404 it is "ERROR_INTERFACE", a
			// newline, then a message ending "( StatusCode = 404 )".
			if(statusCode == 200){				
				result = EntityUtils.toString(httpResponse.getEntity());			
			}else{
				result ="ERROR_INTERFACE\n"+"接口异常"+" ( StatusCode = "+statusCode+" )";
			}			
		} catch (SocketTimeoutException e) {
			result = "ERROR_INVOKE_SOCKET";
			MyLog.i("接口读取超时= "+result);
		} catch (ConnectTimeoutException e) {
			result = "ERROR_INVOKE_CONNECT";	
			MyLog.i("接口请求超时= "+result);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			// Any other failure also becomes a string starting with "ERROR_INTERFACE", so this
			// method reports errors through its return value, not by throwing.
			result ="ERROR_INTERFACE\n"+e.toString();
			MyLog.i("接口异常= "+e.toString());
		} finally {
			if (httpClient != null) {
				// The body is already copied into result, so releasing the connections here does
				// not lose data.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}
/**--------------------WSHeader,请求头名称  ------------------------------------*/
	
	private String WSHeader = "WSHeader";
	
	/**--------------------RouteName,用户信息参数，封装传入数据  ------------------------------------*/
	
	private String RouteName = "RouteName";
	
	/**--------------------UserAccount,用户信息参数，封装传入数据 ------------------------------------*/
	
	private String UserAccount = "UserAccount";
	
	
	/**--------------------AppID,用户信息参数，封装传入数据------------------------------------*/
	
	private String AppID = "AppID";
	
	/**--------------------ResponseType,用户信息参数，封装传入数据------------------------------------*/
	
	private String ResponseType = "ResponseType";
	
	/**--------------------AppInfo,用户信息参数，封装传入数据	------------------------------------*/
	
	private String AppInfo = "AppInfo";
	
	/**--------------------Parameters,用户信息参数，封装传入数据	------------------------------------*/
	
	private String Parameters = "Parameters";

	/**
	 * A null or empty URL returns null without any request; an Exception escaping doPostRequest is
	 * rethrown as ErrorThrowable with key "network.encoding".
	 */
	public String getStringByPost(String requestUrl, PostBody postBody) throws ErrorThrowable {
		String xml = null;
		if (requestUrl != null && !"".equals(requestUrl)) {
			try {
				xml = doPostRequest(requestUrl,postBody);
			} catch (Exception e) {
				throw new ErrorThrowable("network.encoding");
			}
		}
		return xml;
	}	
	
	
	
	/**
	 * Sends a GET and returns the whole body; the client is created per call and shut down in
	 * finally, after the bytes have been copied.
	 */
	public byte[] getBytes(Context c, String url) throws ErrorThrowable {

		DefaultHttpClient httpClient = buildClient(c);
		try {
			return EntityUtils
					.toByteArray(getRequest(url, null, c, false, httpClient));
		} catch (IOException e) {
			throw new ErrorThrowable("network.entity.to.bytearray");
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * With isPost true the request is a POST whose body is an empty UTF-8 string, because no body
	 * text is passed to getRequest.
	 */
	public byte[] getBytes(Context c, String url, boolean isPost) throws ErrorThrowable {

		DefaultHttpClient httpClient = buildClient(c);
		try {
			return EntityUtils
					.toByteArray(getRequest(url, null, c, isPost, httpClient));
		} catch (IOException e) {
			throw new ErrorThrowable("network.entity.to.bytearray");
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	public InputStream getInputStream(Context c, String url) throws ErrorThrowable {

		DefaultHttpClient httpClient = buildClient(c);
		try {
			// The entity is copied into a byte array first because the finally block shuts the
			// connection manager down, after which the live entity stream could no longer be read.
			return new ByteArrayInputStream(EntityUtils.toByteArray(getRequest(url, null, c, false, httpClient)));
		} catch (IllegalStateException e) {
			throw new ErrorThrowable("network.entity.obtained");
		} catch (IOException e) {
			throw new ErrorThrowable("network.entity.create.stream");
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	public String getString(Context c, String url, String encoding) throws ErrorThrowable {
		// A null or blank encoding falls back to utf-8; for example " " trims to length 0 and is
		// replaced.
		if (encoding == null || encoding.trim().length() == 0) {
			encoding = "utf-8";
		}
		try {
			return new String(getBytes(c, url), encoding);
		} catch (UnsupportedEncodingException e) {
			throw new ErrorThrowable("network.encoding");
		}
	}
	/**
	 * Same as the GET variant, but the map is posted as a URL-encoded form through getBytes with a
	 * map.
	 */
	public String getString(Context c, String url, Map<String, String> post,
			String encoding) throws ErrorThrowable {

		if (encoding == null || encoding.trim().length() == 0) {
			encoding = "utf-8";
		}
		try {
			return new String(getBytes(c, url, post), encoding);
		} catch (UnsupportedEncodingException e) {
			throw new ErrorThrowable("network.encoding");
		}
	}

	public byte[] getBytes(Context c, String url, Map<String, String> post)
			throws ErrorThrowable {
		DefaultHttpClient httpclient = buildClient(c);
		try {
			// The four-argument getRequest always sends a POST, so every request from this
			// overload is a form POST.
			return EntityUtils.toByteArray(getRequest(url, post, c, httpclient));
		} catch (IOException e) {
			throw new ErrorThrowable("network.entity.to.bytearray");
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	public InputStream getInputStream(Context c, String url,
			Map<String, String> post) throws ErrorThrowable {
		DefaultHttpClient httpclient = buildClient(c);
		try {
			return new ByteArrayInputStream(EntityUtils.toByteArray(getRequest(url, post, c, httpclient)));
		} catch (IllegalStateException e) {
			throw new ErrorThrowable("network.entity.obtained");
		} catch (IOException e) {
			throw new ErrorThrowable("network.entity.create.stream");
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	private HttpEntity getRequest(String uriAPI, String post, Context ctx,
			boolean isPost, DefaultHttpClient httpclient) throws ErrorThrowable {
		if (uriAPI == null || "".equals(uriAPI)) {
			return null;
		}
		HttpEntity entity = null;
		DefaultHttpClient client = httpclient;
		try {
			URL url = new URL(uriAPI);
			int port = url.getPort();
			if (port == -1) {
				port = url.getDefaultPort();
			}
			// the path is kept as encoded, not quoted again
			URI uri = new URI(url.getProtocol() + "://" + url.getHost() + ":" + port
					+ url.getPath());
			if (url.getQuery() != null) {
				// the query is kept as encoded (AbstractRequest encodes it), not quoted again
				uri = new URI(uri + "?" + url.getQuery());
			}

			HttpResponse rsp = null;
			if (isPost) {
				HttpPost req = new HttpPost(uri);
				// A null post sends an empty body; the text is encoded as UTF-8.
				StringEntity _entity = new StringEntity(post == null ? "" : post, "utf-8");
				req.setEntity(_entity);
				rsp = client.execute(req);
			} else {
				HttpGet req = new HttpGet(uri);
				rsp = client.execute(req);
			}
			if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = rsp.getEntity();
			} else if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR){
				throw new ErrorThrowable("network.serverError");
			} else{
				throw new ErrorThrowable("network");
			}
		} catch (MalformedURLException e) {
			throw new ErrorThrowable("network.url.format");
		} catch (URISyntaxException e) {
			throw new ErrorThrowable("network.uri.syntax");
		} catch (UnsupportedEncodingException e) {
			throw new ErrorThrowable("network.encoding");
		} catch (ClientProtocolException e) {
			throw new ErrorThrowable("network.http.protocol");
		} catch (IOException e) {
			throw new ErrorThrowable("network.io.exception");
		}
		return entity;
	}

	/**
	 * Posts requestValues as a URL-encoded form and returns the entity under the same status rules
	 * as the other getRequest; requestValues must not be null because it is iterated.
	 */
	private HttpEntity getRequest(String uriAPI,
			Map<String, String> requestValues, Context ctx,
			DefaultHttpClient httpclient) throws ErrorThrowable {
		HttpEntity entity = null;
		if (uriAPI == null || "".equals(uriAPI)) {
			return null;
		}
		try {
			DefaultHttpClient client = httpclient;
			URL url = new URL(uriAPI);
			int port = url.getPort();
			if (port == -1) {
				port = url.getDefaultPort();
			}
			// the path and query are kept as encoded, not quoted again
			URI uri = new URI(url.getProtocol() + "://" + url.getHost() + ":" + port
					+ url.getFile());

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Each map entry becomes one form pair, in the map's iteration order.
			for (Map.Entry<String, String> entry : requestValues.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}

			HttpResponse rsp = null;
			HttpPost req = new HttpPost(uri);
			UrlEncodedFormEntity _entity = new UrlEncodedFormEntity(params,
					"UTF-8");
			req.setEntity(_entity);
			rsp = client.execute(req);

			if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = rsp.getEntity();
			} else if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR){
				throw new ErrorThrowable("network.serverError");
			} else{
				throw new ErrorThrowable("network");
			}
		} catch (MalformedURLException e) {
			throw new ErrorThrowable("network.url.format");
		} catch (URISyntaxException e) {
			throw new ErrorThrowable("network.uri.syntax");
		} catch (UnsupportedEncodingException e) {
			throw new ErrorThrowable("network.encoding");
		} catch (ClientProtocolException e) {
			throw new ErrorThrowable("network.http.protocol");
		} catch (IOException e) {
			throw new ErrorThrowable("network.io.exception");
		}
		return entity;
	}

	/**
	 * 生成网络访问client
	 * 
	 * @param ctx
	 * @return
	 */
	private DefaultHttpClient buildClient(Context ctx){
		HttpHost proxy = null;
		// Only CTWAP and CMWAP get a proxy, CTPROXY or CMPROXY on port PROT; every other APN type
		// leaves proxy null.
		APNType apnType = getCurrentUsedAPNType(ctx);
		if (APNType.CTWAP.equals(apnType)) {
			proxy = new HttpHost(CTPROXY, Integer.parseInt(PROT));
		} else if (APNType.CMWAP.equals(apnType)) {
			proxy = new HttpHost(CMPROXY, Integer.parseInt(PROT));
		}

		HttpParams httpParameters = new BasicHttpParams();
		// Fixed 10000 ms limits apply to both connecting and waiting for data.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		// The proxy is applied only off Wi-Fi; testWifi also returns false when there is no active
		// network, so a WAP APN still gets its proxy then.
		if (!testWifi(ctx) && proxy != null) {
			httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}
		return httpclient;
	}

	/**
	 * 判断是否使用wifi
	 * 
	 * @param ctx
	 * @return
	 */
	public boolean testWifi(Context ctx) {
		// Returns true only when the active network is Wi-Fi and connected or connecting; it
		// returns false when there is no active network or the background data setting is off.
		ConnectivityManager mConnectivity = (ConnectivityManager) ctx
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info == null || !mConnectivity.getBackgroundDataSetting()) {
			Log.d(tag, "!mConnectivity.getBackgroundDataSetting()"
					+ mConnectivity.getBackgroundDataSetting());
			return false;
		}
		int netType = info.getType();
		int netSubType = info.getSubtype();
		Log.d(tag, "netType:" + netType + " netSubType:" + netSubType);
		if (ConnectivityManager.TYPE_WIFI == netType) {
			Log.d(tag, "TYPE_WIFI");
			return info.isConnectedOrConnecting();
		} else {
			return false;
		}
	}

	/**
	 * 获取当前接入点
	 * 
	 * @param ctx
	 * @return
	 */
	private APNType getCurrentUsedAPNType(Context ctx) {
		// Reads the first preferred-APN row and matches it in a fixed order. The apn or name must
		// equal a known label, ignoring case. WAP labels also need non-empty proxy and port, while
		// NET labels need both empty. For example, apn "cmwap" with proxy and port set gives
		// CMWAP, but "cmwap" with an empty proxy gives Unknow.
		Log.d(tag, "getCurrentUsedAPNType");
		try {
			ContentResolver cr = ctx.getContentResolver();
			Cursor cursor = cr.query(PREFERRED_APN_URI, new String[] { "_id",
					"name", "apn", "proxy", "port" }, null, null, null);
			// On an empty cursor moveToFirst leaves it after the last row, which the next check
			// turns into Unknow.
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				return APNType.Unknow;
			}
			String id = cursor.getString(0);
			String name = cursor.getString(1);
			String apn = cursor.getString(2);
			String proxy = cursor.getString(3);
			String _prot = cursor.getString(4);
			MyLog.i(id+" proxy:"+proxy+" prot:"+_prot+" apn:"+apn);
			// The cursor is closed once the five values are copied out, before the matching
			// starts.
			cursor.close();
			
			if (("CTWAP".equalsIgnoreCase(apn) || "CTWAP"
					.equalsIgnoreCase(name))
					&& !TextUtils.isEmpty(proxy)
					&& !TextUtils.isEmpty(_prot)) {
				return APNType.CTWAP;
			} else if (("CTNET".equalsIgnoreCase(apn) || "CTNET"
					.equalsIgnoreCase(name))
					&& TextUtils.isEmpty(proxy)
					&& TextUtils.isEmpty(_prot)) {
				return APNType.CTNET;
			} else if (("CMWAP".equalsIgnoreCase(apn) || "CMWAP"
					.equalsIgnoreCase(name))
					&& !TextUtils.isEmpty(proxy)
					&& !TextUtils.isEmpty(_prot)) {
				return APNType.CMWAP;
			} else if (("CMNET".equalsIgnoreCase(apn) || "CMNET"
					.equalsIgnoreCase(name))
					&& TextUtils.isEmpty(proxy)
					&& TextUtils.isEmpty(_prot)) {
				return APNType.CMNET;
			} else if (("3GWAP".equalsIgnoreCase(apn) || "3GWAP"
					.equalsIgnoreCase(name))
					&& !TextUtils.isEmpty(proxy)
					&& !TextUtils.isEmpty(_prot)) {
				return APNType._3GWAP;
			} else if (("3GNET".equalsIgnoreCase(apn) || "3GNET"
					.equalsIgnoreCase(name))
					&& TextUtils.isEmpty(proxy)
					&& TextUtils.isEmpty(_prot)) {
				return APNType._3GNET;
			}
			return APNType.Unknow;
		}catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			MyLog.i("getCurrentUsedAPNTypeException");
			return APNType.Unknow;
		}
	}
}
