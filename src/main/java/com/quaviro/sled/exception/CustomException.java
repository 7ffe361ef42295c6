/*
 * Unchecked exception whose message can come from a string resource, plus a helper that finds such
 * a message inside a cause chain.
 */
package com.quaviro.sled.exception;

import com.quaviro.sled.util.UITools;

public class CustomException extends RuntimeException {

	private static final long serialVersionUID = 6580137351746349419L;

	public CustomException(String detailMessage) {
		super(detailMessage);
	}

	public CustomException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public CustomException(int resId) {
		this(UITools.getString(resId));
	}

	/**
	 * Returns the message of the first CustomException in the chain, t included. For example, an
	 * IOException caused by CustomException("x") gives "x". A chain with none gives
	 * defaultMessage.
	 */
	public static String formatMessage(Throwable t, String defaultMessage){
		if(t == null) return defaultMessage;

		String result = defaultMessage;

		Throwable e = t;
		while(!(e instanceof CustomException)){
			Throwable cause = e.getCause();
			if(cause == null)
				break;
			e = cause;
		}

		if(e instanceof CustomException)
			result = e.getMessage();

		return result;
	}
}
