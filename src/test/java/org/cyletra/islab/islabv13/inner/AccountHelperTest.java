/*
 * Drives the key library through a full account cycle against a local server obtained from
 * TestApp.server(), under Robolectric. Each test does the same setup in order: install the
 * in-memory key store provider, initialise InitHelper, and point it at the server. The first test
 * then registers two users, checks that peer-key fetches fail before a channel session key exists,
 * builds that key, fetches keys and group keys, and unregisters. The count and groupKey helpers
 * read the SQLite tables the library writes. The second test changes the stored server public key
 * after registration and expects no session key. Both tests reset the static
 * ChannelSessionKeyHelper.sessionKeyValue before use, because the tests share it.
 */
package org.cyletra.islab.islabv13.inner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.cyletra.islab.islabv13.facade.InitHelper;
import org.cyletra.islab.islabv13.model.GroupInfo;
import org.cyletra.islab.islabv13.model.UserInfo;
import org.cyletra.islab.islabv13.sqliteHandle.SqlLiteWriteAbleDataBaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.server.IslabRoutes;
import standin.server.StandInServer;

/**
 * The key library against the key-server stand-in on this machine (its address and key are settings):
 * register two identities, open the channel session, fetch a peer's keys and a group key, unregister.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {

    /**
     * Counts the rows whose column equals value. Only the value is bound as a parameter; the table
     * and column names are pasted into the SQL. The cursor is closed and the database is handed
     * back through closeDatabase before returning, so every assertion reads through a fresh
     * getWritableDatabase call.
     */
    static int count(String table, String column, String value) {
        SQLiteDatabase db = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + table + " WHERE " + column + " = ?", new String[]{value});
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().closeDatabase();
        return n;
    }

    /**
     * Returns the groupKey blob of the newest row (highest id) for groupId, or null when no row
     * exists. Ordering by id DESC makes a repeated fetch compare against the latest row stored,
     * not the first.
     */
    static byte[] groupKey(String groupId) {
        SQLiteDatabase db = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT groupKey FROM groupInfo WHERE groupId = ? ORDER BY id DESC", new String[]{groupId});
        byte[] key = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().closeDatabase();
        return key;
    }

    @Test
    public void registerSessionPeerAndGroupKeysUnregister() {
        StandInServer server = com.quaviro.sled.TestApp.server();
        // Must run before anything asks for the "AndroidKeyStore" provider. Calling it again in
        // the second test is harmless, since it only adds the provider when none by that name
        // exists.
        AndroidKeyStoreOnHost.install();
        InitHelper.init(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = InitHelper.preferences;
        InitHelper.setServerAddress(server.url());
        // Stores the server's own public key as Base64 without line breaks. commit() writes
        // synchronously, so the registration below already reads it.
        prefs.edit().putString("serverPublicKey", Base64.encodeToString(IslabRoutes.publicKey(), Base64.NO_WRAP)).commit();
        // The address read back is the URL without its last character.
        assertEquals(server.url().substring(0, server.url().length() - 1), InitHelper.getServerAddress());

        // bob registers on another device, then alice on this one
        AccountHelper.accountVerify(prefs.edit(), new UserInfo("c1", "android", "bob"), IslabRoutes.publicKey());
        UserInfo alice = new UserInfo("c2", "android", "alice");
        AccountHelper.accountVerify(prefs.edit(), alice, IslabRoutes.publicKey());
        assertEquals("REGISTER_SUCCESS", prefs.getString("account_status", null));
        assertEquals("alice", prefs.getString("userId", null));
        assertNotNull(prefs.getString("sessionId", null));

        // no channel session yet: the server refuses, nothing is stored
        Arrays.fill(ChannelSessionKeyHelper.sessionKey, (byte) 0);
        assertFalse(KeyDistributionHelper.requestTargetUserKeyInfoSync(new byte[8], "bob"));
        // No row for bob proves a refused request stores nothing.
        assertEquals(0, count("signedPreKeyInfo", "userId", "bob"));

        // the channel session key, from the identity key kept in the key store
        ChannelSessionKeyHelper.sessionKeyValue = null;
        ChannelSessionKeyHelper.generateChannelSessionKey(prefs, alice);
        assertNotNull(ChannelSessionKeyHelper.sessionKeyValue);
        assertEquals(16, ChannelSessionKeyHelper.sessionKeyValue.length);

        assertTrue(KeyDistributionHelper.requestTargetUserKeyInfoSync(new byte[8], "bob"));
        // Exactly one row: the successful fetch stores bob's signed pre-key information once.
        assertEquals(1, count("signedPreKeyInfo", "userId", "bob"));
        // an unknown user has no keys to hand out
        assertFalse(KeyDistributionHelper.requestTargetUserKeyInfoSync(new byte[8], "nobody"));
        assertEquals(0, count("signedPreKeyInfo", "userId", "nobody"));

        // the group key is derived from the server's parameters, the same for every fetch
        GroupKeyParamsDistributionHelper.generateGroupKeySync(new GroupInfo("g1"));
        // The length of 16 bytes confirms a key was stored, not an empty blob.
        byte[] first = groupKey("g1");
        assertEquals(16, first.length);
        GroupKeyParamsDistributionHelper.generateGroupKeySync(new GroupInfo("g1"));
        // groupKey reads the newest row, so this compares the second fetch's key with the first
        // one.
        assertTrue(Arrays.equals(first, groupKey("g1")));
        GroupKeyParamsDistributionHelper.generateGroupKeySync(new GroupInfo("g2"));
        assertFalse(Arrays.equals(first, groupKey("g2")));

        // The first unregister succeeds.
        assertTrue(AccountHelper.accountUnregist());
        // the session is gone with the identity
        assertFalse(AccountHelper.accountUnregist());
    }

    @Test
    public void channelSessionFailsUnderAWrongServerKey() {
        // Registration below still uses the right server key. Only afterwards does the test swap
        // the stored key for the first 64 bytes returned by NativeMethodChecker.generateKeyPair().
        StandInServer server = com.quaviro.sled.TestApp.server();
        AndroidKeyStoreOnHost.install();
        InitHelper.init(RuntimeEnvironment.getApplication());
        SharedPreferences prefs = InitHelper.preferences;
        InitHelper.setServerAddress(server.url());
        UserInfo carol = new UserInfo("c3", "android", "carol");
        AccountHelper.accountVerify(prefs.edit(), carol, IslabRoutes.publicKey());
        assertEquals("REGISTER_SUCCESS", prefs.getString("account_status", null));
        // another server key than the server's own: the server cannot open the request
        prefs.edit().putString("serverPublicKey", Base64.encodeToString(
                org.cyletra.islab.islabv13.nativeInterface.NativeMethodChecker.generateKeyPair(), 0, 64, Base64.NO_WRAP)).commit();
        // Reset because the first test may have left a key in this static field. The assertNull
        // then shows that the failed exchange left it unset.
        ChannelSessionKeyHelper.sessionKeyValue = null;
        ChannelSessionKeyHelper.generateChannelSessionKey(prefs, carol);
        assertNull(ChannelSessionKeyHelper.sessionKeyValue);
    }
}
