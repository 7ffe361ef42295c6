package com.quaviro.sled.text;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses the encoding of text bytes: a byte-order mark, then valid UTF-8, then the usual legacy
 * encoding of the language hint (simplified_chinese GBK, traditional_chinese Big5, japanese
 * Shift_JIS, korean EUC-KR; otherwise windows-1252). getCharset() gives the last result.
 */
public class CharsetDetector {
	protected String charset = "UTF-8";
	protected int bomLength = 0;

	public String detect(byte[] data, String languageHint) {
		bomLength = 0;
		if (data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) {
			bomLength = 3;
			charset = "UTF-8";
		} else if (data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) {
			bomLength = 2;
			charset = "UTF-16BE";
		} else if (data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) {
			bomLength = 2;
			charset = "UTF-16LE";
		} else if (isUtf8(data)) {
			charset = "UTF-8";
		} else {
			charset = legacyFor(languageHint);
		}
		return charset;
	}

	protected static boolean isUtf8(byte[] data) {
		CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			decoder.decode(ByteBuffer.wrap(data));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	protected static String legacyFor(String languageHint) {
		String hint = languageHint == null ? "" : languageHint.toLowerCase();
		String name;
		if (hint.contains("simplified") || hint.equals("zh_cn") || hint.equals("chinese"))
			name = "GBK";
		else if (hint.contains("traditional") || hint.equals("zh_tw"))
			name = "Big5";
		else if (hint.contains("japan"))
			name = "Shift_JIS";
		else if (hint.contains("korea"))
			name = "EUC-KR";
		else
			name = "windows-1252";
		return Charset.isSupported(name) ? name : "ISO-8859-1";
	}

	public String getCharset() {
		return charset;
	}

	/** Length of the byte-order mark found at the start (0 when none). */
	public int getBomLength() {
		return bomLength;
	}
}
