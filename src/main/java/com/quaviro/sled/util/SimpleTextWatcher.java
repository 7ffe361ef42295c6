package com.quaviro.sled.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher with empty methods; callers override the ones they need. realChanged gets the new
 * text after each edit that really changed it.
 */
public class SimpleTextWatcher implements TextWatcher {
	private String lastText;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s == null ? "" : s.toString();
		if (!text.equals(lastText)) {
			lastText = text;
			realChanged(text);
		}
	}

	public void realChanged(String text) {
	}
}
