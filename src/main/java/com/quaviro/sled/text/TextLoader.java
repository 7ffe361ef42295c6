package com.quaviro.sled.text;

import android.content.Context;
import android.net.Uri;

import com.quaviro.sled.io.InputStreamUtil;

import java.io.IOException;
import java.io.InputStream;

/** Reads a text document (file or content uri) in its own encoding. */
public class TextLoader {
	protected final Context context;
	protected final Uri uri;
	protected final String languageHint;

	protected TextLoader(Context context, Uri uri, String languageHint) {
		this.context = context;
		this.uri = uri;
		this.languageHint = languageHint;
	}

	/** languageHint names the text's language (e.g. "simplified_chinese") for legacy encodings. */
	public static TextLoader create(Context context, Uri uri, String languageHint) {
		return new TextLoader(context, uri, languageHint);
	}

	/** The whole text; the detector is left holding the encoding that was used. */
	public String read(CharsetDetector detector) throws IOException {
		InputStream is = context.getContentResolver().openInputStream(uri);
		if (is == null)
			throw new IOException("cannot open " + uri);
		byte[] data = InputStreamUtil.readBytes(is);
		String charset = detector.detect(data, languageHint);
		int bom = detector.getBomLength();
		return new String(data, bom, data.length - bom, charset);
	}
}
