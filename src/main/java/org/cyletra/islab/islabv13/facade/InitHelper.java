package org.cyletra.islab.islabv13.facade;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import org.cyletra.islab.islabv13.inner.KStoreRSA;
import org.cyletra.islab.islabv13.sqliteHandle.SqlLiteWriteAbleDataBaseHelper;

/**
 * Set-up of the key library: its preferences (session id, user id, identity public key...), the
 * key-store protected identity private key, the database, and the key server's address. The server is
 * a setting ("serverAddress" in the preferences, else the system property "islab.server"), by default
 * this machine; so is its public key for the channel session ("serverPublicKey", Base64 x || y, read by
 * ChannelSessionKeyHelper).
 */
public class InitHelper {
    private static final String TAG = "InitHelper";
    public static final String PREFS_NAME = "islab_sdk";
    public static final String DEFAULT_SERVER_ADDRESS = "http://127.0.0.1:65010";

    public static SharedPreferences preferences;
    public static final KStoreData KStoreIdentityPrivateKey = new KStoreData("identityPrivateKey");

    /** Call once before the helpers are used. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        preferences = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!KStoreRSA.getInstance().initOnce(app)) {
            Log.e(TAG, "key store not ready; the identity private key cannot be kept");
        }
        SqlLiteWriteAbleDataBaseHelper.initDatabase(app);
    }

    /** The key server, e.g. "http://127.0.0.1:65010" (no trailing slash). */
    public static String getServerAddress() {
        String address = null;
        if (preferences != null) {
            address = preferences.getString("serverAddress", null);
        }
        if (address == null || address.length() == 0) {
            address = System.getProperty("islab.server", DEFAULT_SERVER_ADDRESS);
        }
        return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    }

    public static void setServerAddress(String address) {
        if (preferences != null) {
            preferences.edit().putString("serverAddress", address).apply();
        }
    }

    /**
     * A secret kept in the preferences encrypted with the Android key store's AES key (KStoreRSA).
     */
    public static class KStoreData {
        private final String key;

        public KStoreData(String key) {
            this.key = key;
        }

        public boolean storeData(byte[] data) {
            if (preferences == null || data == null) {
                return false;
            }
            try {
                byte[] enc = KStoreRSA.getInstance().encAES(data);
                return preferences.edit().putString(key, Base64.encodeToString(enc, Base64.NO_WRAP)).commit();
            } catch (Exception e) {
                Log.e(TAG, "cannot store " + key, e);
                return false;
            }
        }

        /** The secret, or null when none is kept or it cannot be decrypted. */
        public byte[] getData() {
            if (preferences == null) {
                return null;
            }
            String stored = preferences.getString(key, null);
            if (stored == null) {
                return null;
            }
            try {
                return KStoreRSA.getInstance().decAES(Base64.decode(stored, Base64.NO_WRAP));
            } catch (Exception e) {
                Log.e(TAG, "cannot read " + key, e);
                return null;
            }
        }
    }
}
