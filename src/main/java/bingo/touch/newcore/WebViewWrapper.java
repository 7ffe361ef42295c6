/*
 * Lays out the header, progress bar and web view vertically; until initWithCordova runs, the
 * getters return null.
 */
package bingo.touch.newcore;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaInterface;

/**
 * One page on screen: the header bar, a thin load progress bar and the web view, top to bottom.
 */
public class WebViewWrapper extends LinearLayout {
	private CordovaWebView webView;
	private BTHeaderView headerView;
	private ProgressBar progressBar;

	public WebViewWrapper(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void initWithCordova(CordovaWebView webView, CordovaInterface cordova) {
		// Clearing the children first lets the wrapper be set up again with another web view
		// without stacking the old views.
		removeAllViews();
		this.webView = webView;
		headerView = new BTHeaderView(getContext());
		headerView.setCordovaInterface(cordova);
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		// 3 dp converted to pixels; at density 2.0 the bar is 6 pixels tall.
		int barHeight = (int) (3 * getResources().getDisplayMetrics().density);
		addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight));

		// Height 0 with weight 1 gives the web view all the height left below the header and the
		// bar.
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	public CordovaWebView getWebView() {
		return webView;
	}

	public BTHeaderView getHeaderView() {
		return headerView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}
}
