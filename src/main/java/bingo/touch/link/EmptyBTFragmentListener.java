package bingo.touch.link;

import bingo.touch.newcore.BTFragmentListener;

import org.apache.cordova.CordovaWebView;

/**
 * A fragment listener that does nothing, for hosts that set the real one later.
 */
public class EmptyBTFragmentListener implements BTFragmentListener {
	@Override
	public void onAppStart() {
	}

	@Override
	public void onAppStarted(CordovaWebView webview) {
	}
}
