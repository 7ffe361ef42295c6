package bingo.lightapp;

import com.taobao.weex.bridge.JSCallback;

/**
 * Hands an action's result to a Weex page's success and error callbacks (either may be null).
 */
public class WeexCallback implements ICallback {
	private final JSCallback successCallback;
	private final JSCallback errorCallback;

	public WeexCallback(JSCallback successCallback, JSCallback errorCallback) {
		this.successCallback = successCallback;
		this.errorCallback = errorCallback;
	}

	@Override
	public void success() {
		if (successCallback != null)
			successCallback.invoke(null);
	}

	@Override
	public void success(Object val) {
		if (successCallback != null)
			successCallback.invoke(val);
	}

	@Override
	public void error(Object val) {
		if (errorCallback != null)
			errorCallback.invoke(val);
	}
}
