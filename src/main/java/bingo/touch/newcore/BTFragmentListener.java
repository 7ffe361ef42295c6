package bingo.touch.newcore;

import org.apache.cordova.CordovaWebView;

/**
 * Told when the fragment starts loading its first page and when a page has finished loading.
 */
public interface BTFragmentListener {
	void onAppStart();

	void onAppStarted(CordovaWebView webview);
}
