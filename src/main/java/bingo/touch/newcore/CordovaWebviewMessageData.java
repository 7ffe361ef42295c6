package bingo.touch.newcore;

import org.apache.cordova.CordovaWebView;

/**
 * A message payload together with the web view it came from, so the host can find that page's wrapper.
 */
public class CordovaWebviewMessageData {
	private CordovaWebView cordovaWebView;
	private Object data;

	public CordovaWebView getCordovaWebView() {
		return cordovaWebView;
	}

	public void setCordovaWebView(CordovaWebView cordovaWebView) {
		this.cordovaWebView = cordovaWebView;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
