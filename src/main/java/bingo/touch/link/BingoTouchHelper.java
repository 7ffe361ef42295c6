package bingo.touch.link;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.quaviro.sled.BaseApplication;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for handing the user's data to light apps. A password is never passed in clear: it is
 * encrypted (AES-GCM) with a random key made once per installation and kept in the app's private
 * preferences, so only code in this app (light apps and plugins run in its process) can read it back
 * with decryptPassword.
 */
public class BingoTouchHelper {
	private static final String PREFS = "bingotouch_helper";
	private static final String KEY = "password_key";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static synchronized byte[] getKey() {
		SharedPreferences sp = BaseApplication.Instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String stored = sp.getString(KEY, null);
		if (stored != null) {
			return Base64.decode(stored, Base64.NO_WRAP);
		}
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		sp.edit().putString(KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
		return key;
	}

	/** Base64 of (12-byte IV + ciphertext); null for a null password. */
	public static String encryptPassword(String password) {
		if (password == null) {
			return null;
		}
		try {
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new GCMParameterSpec(128, iv));
			byte[] enc = cipher.doFinal(password.getBytes(UTF8));
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("cannot encrypt", e);
		}
	}

	public static String decryptPassword(String encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new GCMParameterSpec(128, data, 0, 12));
			return new String(cipher.doFinal(data, 12, data.length - 12), UTF8);
		} catch (Exception e) {
			throw new IllegalStateException("cannot decrypt", e);
		}
	}
}
