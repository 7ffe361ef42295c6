package bingo.touch.newcore;

import org.json.JSONObject;

/**
 * One page of the page stack: its wrapper, URL, parameters, id, slide type and position in the stack.
 */
public class PageInfo {
	private WebViewWrapper webViewWrapper;
	private String url;
	private JSONObject params;
	private String randomId;
	private String slideType;
	private int index;

	public PageInfo(WebViewWrapper webViewWrapper, String url, JSONObject params, String randomId, String slideType, int index) {
		this.webViewWrapper = webViewWrapper;
		this.url = url;
		this.params = params;
		this.randomId = randomId;
		this.slideType = slideType;
		this.index = index;
	}

	public WebViewWrapper getWebViewWrapper() {
		return webViewWrapper;
	}

	public String getUrl() {
		return url;
	}

	public JSONObject getParams() {
		return params;
	}

	public String getRandomId() {
		return randomId;
	}

	public String getSlideType() {
		return slideType;
	}

	public int getIndex() {
		return index;
	}
}
