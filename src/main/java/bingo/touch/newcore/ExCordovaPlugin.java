package bingo.touch.newcore;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

/**
 * Plugin base for pages hosted by an ExCordovaInterface: gives the host, its fragment and the page stack.
 */
public class ExCordovaPlugin extends CordovaPlugin {
	protected ExCordovaInterface exCordova;
	protected BTFragment fragment;
	protected WebviewManager webviewManager;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		if (cordova instanceof ExCordovaInterface) {
			exCordova = (ExCordovaInterface) cordova;
			fragment = exCordova.getBTFragment();
			if (fragment != null) {
				webviewManager = fragment.webviewManager;
			}
		}
	}
}
