/*
 * Looks up key material in the local SQLite store for group and one-to-one messages, fetching from
 * the network when the store has nothing usable. Each public FromSQLite entry point obtains the
 * shared writable database and hands it to a dispatcher that picks the decryption or encryption
 * path by op mode. Encryption paths take the first row whose expiry time is still in the future,
 * while decryption paths take the first row whose stored fingerprint equals the given one. On a
 * local miss, every path except local decryption runs a blocking request helper and repeats the
 * same lookup once, returning a NotFind result if that also misses.
 */
package org.cyletra.islab.islabv13.sqliteHandle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cyletra.islab.islabv13.inner.GroupKeyParamsDistributionHelper;
import org.cyletra.islab.islabv13.inner.KeyDistributionHelper;
import org.cyletra.islab.islabv13.inner.KeyPair;
import org.cyletra.islab.islabv13.inner.ReentrantT;
import org.cyletra.islab.islabv13.inner.UpdateSignedPreKeyHelper;
import org.cyletra.islab.islabv13.model.GroupInfo;
import org.cyletra.islab.islabv13.model.KeySQLiteHandler;
import org.cyletra.islab.islabv13.model.UserInfo;

/**
 * This class provides functions to query SignedPreKey and GroupKey when in
 * encryption or decryption process.
 */
public class SQLiteHandler {

	/**
	 * Marker annotation that tags the op-mode int parameters; it declares no members, and callers
	 * pass OP_MODE_DEC (0) or OP_MODE_ENC (1).
	 */
	public @interface OpType {}
	public static final int OP_MODE_DEC = 0;
	public static final int OP_MODE_ENC = 1;

	/**
	 * Query group information from local database. If not find, request the
	 * group key and query the local database again.
	 */
	public static KeySQLiteHandler queryGroupInfo(SQLiteDatabase sqLiteDatabase,
												  GroupInfo groupInfo,
												  @OpType int opType,
												  byte[] groupKeyFingerPrint) {
		// Stays null for any opType other than the two modes, so in that case callers get null
		// rather than a NotFind result.
		KeySQLiteHandler ret = null;

		switch (opType) {
			case OP_MODE_DEC:
				ret = queryGroupInfoDec(sqLiteDatabase, groupInfo, groupKeyFingerPrint);
				break;
			case OP_MODE_ENC:
				ret = queryGroupInfoEnc(sqLiteDatabase, groupInfo);
				break;
		}

		return ret;
	}

	/**
	 * Encryption lookup for a group key: it tries the local table, runs the synchronous group-key
	 * request on a miss, then reads the table once more. It never returns null; a second miss
	 * yields a NotFind result that carries no key.
	 */
	private static KeySQLiteHandler queryGroupInfoEnc(SQLiteDatabase sqLiteDatabase,
													  GroupInfo groupInfo) {

		KeySQLiteHandler ks0 = null;

		ks0 = queryLocalGroupInfoForEnc(sqLiteDatabase, groupInfo.getGroupId());

		if (ks0 != null) {
			Log.d("GROUP", "FOUND! in database (before network)");
			return ks0;
		}
		Log.w("GROUP", "NOT FOUND! in database");

		// request group key from net work
		GroupKeyParamsDistributionHelper.generateGroupKeySync(groupInfo);

		// Only a row present once the synchronous request has returned can be found here, and no
		// further retry follows.
		KeySQLiteHandler ks1 = queryLocalGroupInfoForEnc(sqLiteDatabase, groupInfo.getGroupId());
		if (ks1 != null) {
			Log.d("GROUP", "FOUND! in database (after network)");
			return ks1;
		}

		return new KeySQLiteHandler("NotFind", null, null);
	}


	/**
	 * Scans the rows for groupId and returns the first whose expireTime, in milliseconds, is later
	 * than now. For example, at now 6000 a row with expireTime 5000 is skipped and the next row is
	 * tried. Null means no live row; a hit carries groupKey and null as its second value.
	 */
	private static KeySQLiteHandler queryLocalGroupInfoForEnc(SQLiteDatabase sqLiteDatabase,
															  String groupId) {
		Cursor cursor = sqLiteDatabase.query("groupInfo",
				null,
				"groupId=?",
				new String[]{groupId},
				null,
				null,
				null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long expireTime = cursor.getLong(cursor.getColumnIndex("expireTime"));
				long now = System.currentTimeMillis();

				if (expireTime > now) {
					byte[] groupKey = cursor.getBlob(cursor.getColumnIndex("groupKey"));

					// Needed because the early return skips the close that follows the loop.
					cursor.close();

					return new KeySQLiteHandler("SUCCESS", groupKey, null);
				}
			}
			cursor.close();
		}

		return null;
	}

	/**
	 * The decryption lookup ignores expiry: a row matches only when its groupKeyFingerprint blob
	 * equals the given one byte for byte, so a row past its expireTime can still be returned.
	 */
	private static KeySQLiteHandler queryLocalGroupInfoForDec(SQLiteDatabase sqLiteDatabase,
															  String groupId,
															  byte[] groupKeyFingerPrint) {
		Cursor cursor = sqLiteDatabase.query("groupInfo",
				null,
				"groupId=?",
				new String[]{groupId},
				null,
				null,
				null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				byte[] fingerprint = cursor.getBlob(cursor.getColumnIndex("groupKeyFingerprint"));

				// Arrays.equals treats two nulls as equal, so a null fingerprint argument matches
				// a row whose column is NULL.
				if (Arrays.equals(groupKeyFingerPrint, fingerprint)) {
					byte[] groupKey = cursor.getBlob(cursor.getColumnIndex("groupKey"));

					cursor.close();

					return new KeySQLiteHandler("SUCCESS", groupKey, null);
				}
			}
			cursor.close();
		}

		return null;
	}

	/**
	 * Same two-query pattern as the encryption path, but each query matches by fingerprint instead
	 * of expiry.
	 */
	private static KeySQLiteHandler queryGroupInfoDec(SQLiteDatabase sqLiteDatabase,
													  GroupInfo groupInfo,
													  byte[] groupKeyFingerPrint) {
		KeySQLiteHandler ks0 = null;

		ks0 = queryLocalGroupInfoForDec(sqLiteDatabase, groupInfo.getGroupId(), groupKeyFingerPrint);

		if (ks0 != null) {
			Log.d("GROUP", "FOUND! in database (before network)");
			return ks0;
		}
		Log.w("GROUP", "NOT FOUND! in database");

		// request group key from net work
		GroupKeyParamsDistributionHelper.generateGroupKeySync(groupInfo);

		KeySQLiteHandler ks1 = queryLocalGroupInfoForDec(sqLiteDatabase, groupInfo.getGroupId(), groupKeyFingerPrint);
		if (ks1 != null) {
			Log.d("GROUP", "FOUND! in database (after network)");
			return ks1;
		}

		return new KeySQLiteHandler("NotFind", null, null);

	}

	/**
	 * Query Group Key from SQLite
	 *
	 * @return KeySQLiteHandler
	 */
	public static KeySQLiteHandler queryGroupInfoFromSQLite(GroupInfo groupInfo,
															int opMode,
															byte[] groupKeyFingerPrint) {
		// getWriteAbleHelper throws IllegalStateException if initDatabase has not run yet.
		SQLiteDatabase sqLiteDatabase = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();

		return queryGroupInfo(sqLiteDatabase, groupInfo, opMode, groupKeyFingerPrint);
	}

	public static KeySQLiteHandler queryP2PTargetInfo(SQLiteDatabase sqLiteDatabase,
													  UserInfo userInfo,
													  @OpType int opType,
													  byte[] targetFingerprint) {
		// As with groups, any mode other than 0 or 1 returns null.
		KeySQLiteHandler ret = null;

		switch (opType) {
			case OP_MODE_DEC:
				ret = queryP2PTargetInfoDec(sqLiteDatabase, userInfo, targetFingerprint);
				break;
			case OP_MODE_ENC:
				ret = queryP2PTargetInfoEnc(sqLiteDatabase, userInfo, targetFingerprint);
				break;
		}

		return ret;
	}

	/**
	 * Encryption lookup of the target user's signed pre-key by open id, with one
	 * requestTargetUserKeyInfoSync call between two identical local queries.
	 */
	private static KeySQLiteHandler queryP2PTargetInfoEnc(SQLiteDatabase sqLiteDatabase,
														  UserInfo userInfo,
														  byte[] targetFingerprint) {
		KeySQLiteHandler ks0 = null;

		ks0 = queryLocalP2PTargetInfoForEnc(sqLiteDatabase, userInfo.getOpenId());

		if (ks0 != null) {
			Log.d("P2PTargetInfo", "FOUND! in database (before network)");

			return ks0;
		}

		Log.e("P2PTargetInfo", "NOT FOUND! in database");

		KeyDistributionHelper.requestTargetUserKeyInfoSync(targetFingerprint, userInfo.getOpenId());

		KeySQLiteHandler ks1 = queryLocalP2PTargetInfoForEnc(sqLiteDatabase, userInfo.getOpenId());

		if (ks1 != null) {
			Log.d("P2PTargetInfo", "FOUND! in database (after network)");

			return ks1;
		}

		// if still not found after the request, return NotFind
		return new KeySQLiteHandler("NotFind", null, null);

	}

	/**
	 * Reads signedPreKeyInfo rows for userId and returns the first whose signedPreKeyExpireTime is
	 * after now. It puts signedPreKey in the key slot and identityPubKey in the second slot; null
	 * means no unexpired row.
	 */
	private static KeySQLiteHandler queryLocalP2PTargetInfoForEnc(SQLiteDatabase sqLiteDatabase,
																  String userId) {
		Cursor cursor = sqLiteDatabase.query("signedPreKeyInfo",
				null,
				"userId=?",
				new String[]{userId},
				null,
				null,
				null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				long expire_time = cursor.getLong(cursor.getColumnIndex("signedPreKeyExpireTime"));
				long now = System.currentTimeMillis();

				if (expire_time > now) {
					byte[] identityPubKey = cursor.getBlob(cursor.getColumnIndex("identityPubKey"));
					byte[] signedPreKey = cursor.getBlob(cursor.getColumnIndex("signedPreKey"));

					cursor.close();

					return new KeySQLiteHandler("SUCCESS", signedPreKey, identityPubKey);
				}
			}

			cursor.close();
		}

		return null;
	}

	/**
	 * The decryption counterpart: it matches by fingerprint and uses the same single network
	 * request before the second query.
	 */
	private static KeySQLiteHandler queryP2PTargetInfoDec(SQLiteDatabase sqLiteDatabase,
														  UserInfo userInfo,
														  byte[] targetFingerprint) {
		KeySQLiteHandler ks0 = null;

		// user database
		ks0 = queryLocalP2PTargetInfoForDec(sqLiteDatabase, userInfo.getOpenId(), targetFingerprint);

		if (ks0 != null) {
			Log.d("P2PTargetInfoDec", "FOUND! in database (before network)");

			return ks0;
		}

		Log.d("P2PTargetInfoDec", "Not FOUND! in database");

		KeyDistributionHelper.requestTargetUserKeyInfoSync(targetFingerprint, userInfo.getOpenId());

		KeySQLiteHandler ks1 = queryLocalP2PTargetInfoForDec(sqLiteDatabase, userInfo.getOpenId(), targetFingerprint);

		if (ks1 != null) {
			Log.d("P2PTargetInfoDec", "FOUND! in database (after network)");
			return ks1;
		}

		// 如果请求后SignedPreKey仍未找到，则返回NotFind
		return new KeySQLiteHandler("NotFind", null, null);

	}

	/**
	 * Matches on the fingerprint column instead of expiry and returns the same signedPreKey and
	 * identityPubKey pair as the encryption path.
	 */
	private static KeySQLiteHandler queryLocalP2PTargetInfoForDec(SQLiteDatabase sqLiteDatabase,
																  String userId,
																  byte[] targetFingerprint) {
		Cursor cursor = sqLiteDatabase.query("signedPreKeyInfo",
				null,
				"userId=?",
				new String[]{userId},
				null,
				null,
				null);

		if (cursor != null) {
			while (cursor.moveToNext()) {

				byte[] fingerprint = cursor.getBlob(cursor.getColumnIndex("fingerprint"));

				if (Arrays.equals(targetFingerprint, fingerprint)) {
					byte[] signedPreKey = cursor.getBlob(cursor.getColumnIndex("signedPreKey"));
					byte[] identityPubKey = cursor.getBlob(cursor.getColumnIndex("identityPubKey"));

					cursor.close();

					return new KeySQLiteHandler("SUCCESS", signedPreKey, identityPubKey);
				}
			}

			cursor.close();
		}

		return null;
	}


	/**
	 * Query SignedPreKey of target user from local database. If not find,
	 * request from Server. If still not find after network, return a
	 * NotFind result.
	 */
	public static KeySQLiteHandler queryP2PTargetInfoFromSQLite(UserInfo userInfo,
																int opMode,
																byte[] targetFingerprint) {
		SQLiteDatabase database = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();

		return queryP2PTargetInfo(database, userInfo, opMode, targetFingerprint);
	}

	public static KeySQLiteHandler queryP2PLocalInfo(SQLiteDatabase sqLiteDatabase,
													 UserInfo userInfo,
													 @OpType int opMode,
													 byte[] fingerprint,
													 KeyPair identityKey) {
		KeySQLiteHandler ret = null;

		switch (opMode) {
			case OP_MODE_DEC:
				ret = queryP2PLocalInfoDec(sqLiteDatabase, userInfo, fingerprint, identityKey);
				break;
			case OP_MODE_ENC:
				ret = queryP2PLocalInfoEnc(sqLiteDatabase, userInfo, fingerprint, identityKey);
				break;
		}

		return ret;
	}

	/**
	 * For the local user's own keys, the refresh step is updateSignedPreKeySync with the identity
	 * key pair, after which the table is read again.
	 */
	private static KeySQLiteHandler queryP2PLocalInfoEnc(SQLiteDatabase sqLiteDatabase,
														 UserInfo userInfo,
														 byte[] fingerprint,
														 KeyPair identityKey) {
		KeySQLiteHandler ks0 = null;

		ks0 = queryLocalP2PLocalInfoForEnc(sqLiteDatabase, userInfo, fingerprint, identityKey);

		if (ks0 != null) {
			Log.d("P2PLocalInfoEnc", "FOUND! in database (before network)");
			return ks0;
		}

		Log.d("P2PLocalInfoEnc", "Not FOUND! in database");

		UpdateSignedPreKeyHelper.updateSignedPreKeySync(identityKey);

		KeySQLiteHandler ks1 = queryLocalP2PLocalInfoForEnc(sqLiteDatabase, userInfo, fingerprint, identityKey);

		if (ks1 != null) {
			Log.d("P2PLocalInfoEnc", "FOUND! in database (after network)");
			return ks1;
		}

		return new KeySQLiteHandler("NotFind", null, null);
	}

	/**
	 * Reads the whole signedPreKey table with no WHERE clause, so whichever unexpired row the
	 * cursor yields first is returned. The private key goes in the key slot and the public key in
	 * the second slot.
	 */
	private static KeySQLiteHandler queryLocalP2PLocalInfoForEnc(SQLiteDatabase sqLiteDatabase,
																 UserInfo userInfo,
																 byte[] fingerprint,
																 KeyPair identityKey) {
		Cursor cursor = sqLiteDatabase.query("signedPreKey", null, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long expire_time = cursor.getLong(cursor.getColumnIndex("expireTime"));
				long now = System.currentTimeMillis();

				if (expire_time > now){
					byte[] identityPubKey = cursor.getBlob(cursor.getColumnIndex("signedPrePubKey"));
					byte[] signedPreKey = cursor.getBlob(cursor.getColumnIndex("signedPrePriKey"));

					cursor.close();

					return new KeySQLiteHandler("SUCCESS", signedPreKey, identityPubKey);
				}
			}

			cursor.close();
		}

		return null;
	}

	/**
	 * Local decryption has no refresh step, so a local miss goes straight to NotFind.
	 */
	private static KeySQLiteHandler queryP2PLocalInfoDec(SQLiteDatabase sqLiteDatabase,
														 UserInfo userInfo,
														 byte[] fingerprint,
														 KeyPair identityKey) {
		KeySQLiteHandler ks0 = null;
		//user database
		ks0 = queryLocalP2PLocalInfoForDec(sqLiteDatabase, userInfo, fingerprint, identityKey);

		if (ks0 != null) {
			Log.d("P2PLocalInfoDec", "FOUND! in database (before network)");
			return ks0;
		}

		return new KeySQLiteHandler("NotFind", null, null);
	}

	/**
	 * Scans every signedPreKey row and returns the first whose fingerPrint blob equals the given
	 * fingerprint, in the same private-then-public order as the encryption path.
	 */
	private static KeySQLiteHandler queryLocalP2PLocalInfoForDec(SQLiteDatabase sqLiteDatabase,
																 UserInfo userInfo,
																 byte[] fingerprint,
																 KeyPair identityKey) {
		Cursor cursor = sqLiteDatabase.query("signedPreKey", null, null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				byte[] new_fingerprint = cursor.getBlob(cursor.getColumnIndex("fingerPrint"));

				if (Arrays.equals(fingerprint, new_fingerprint)) {
					byte[] signedPreKey = cursor.getBlob(cursor.getColumnIndex("signedPrePriKey"));
					byte[] identityPubKey = cursor.getBlob(cursor.getColumnIndex("signedPrePubKey"));

					cursor.close();

					return new KeySQLiteHandler("SUCCESS", signedPreKey, identityPubKey);
				}
			}

			cursor.close();
		}

		return null;
	}


	/**
	 * Query local SignedPreKey information from database. In encryption mode,
	 * if not find, update the SignedPreKey and query again.
	 */
	public static KeySQLiteHandler queryP2PLocalInfoFromSQLite(UserInfo userInfo,
															   int opMode,
															   byte[] fingerprint,
															   KeyPair identityKey) {
		MyDatabaseHelper _helper = MyDatabaseHelper.dbHelper;

		SQLiteDatabase databaseHelper = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();

		return queryP2PLocalInfo(databaseHelper, userInfo, opMode, fingerprint, identityKey);
	}

	/**
	 * Reads the test table by one of two routes, chosen by turning the fingerprint bytes into a
	 * String with the platform default charset. The literal sender picks a groupId lookup filtered
	 * by expiry, and any other value picks a userId-plus-fingerprint lookup. On a miss, either
	 * route calls ReentrantT.getDataGeneratedListenLock with a fresh false flag and branches on
	 * the flag's value afterwards.
	 */
	public static KeySQLiteHandler testSQL(UserInfo userInfo,
										   byte[] fingerprint) {
		MyDatabaseHelper _helper = MyDatabaseHelper.dbHelper;

		SQLiteDatabase sqLiteDatabase = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();

		if ("sender".equals(new String(fingerprint))) {

			Cursor cursor = sqLiteDatabase.query("test",
					null,
					"groupId=?",
					new String[]{userInfo.openId},
					null,
					null,
					null);

			// moveToFirst followed by a do-while visits every row, and a row is accepted only if
			// its signedpreKeyExpireTime is after now.
			if (cursor.moveToFirst()) {
				do {
					long expire_time = cursor.getLong(cursor.getColumnIndex("signedpreKeyExpireTime"));
					long now = System.currentTimeMillis();

					if (expire_time > now) {
						byte[] identityPubKey = cursor.getBlob(cursor.getColumnIndex("signedPreKey"));
						byte[] signedPreKey = cursor.getBlob(cursor.getColumnIndex("signedPreKey"));
						cursor.close();
						return new KeySQLiteHandler("SUCCESS", signedPreKey, identityPubKey);
					}
				} while (cursor.moveToNext());
				cursor.close();
			} else {
				cursor.close();
				AtomicBoolean atomicBoolean = new AtomicBoolean(false);
				ReentrantT.getDataGeneratedListenLock(userInfo.getOpenId(), atomicBoolean);
				// When the flag reads true, the same query runs once more and a miss ends in
				// NotFind. When it reads false, test() runs, and any exception from it is printed
				// and followed by ReentrantT.doFinished for this open id.
				if (atomicBoolean.get()) {
					cursor = sqLiteDatabase.query("test",
							null,
							"groupId=?",
							new String[]{userInfo.openId},
							null,
							null,
							null);

					if (cursor.moveToFirst()) {
						do {
							long expire_time = cursor.getLong(cursor.getColumnIndex("signedpreKeyExpireTime"));
							long now = System.currentTimeMillis();

							if (expire_time > now) {
								byte[] identityPubKey = cursor.getBlob(cursor.getColumnIndex("signedPreKey"));
								byte[] signedPreKey = cursor.getBlob(cursor.getColumnIndex("signedPreKey"));
								cursor.close();
								return new KeySQLiteHandler("SUCCESS", signedPreKey, identityPubKey);
							}
						} while (cursor.moveToNext());
					}
					cursor.close();

					return new KeySQLiteHandler("NotFind", null, null);

				} else {
					try {
						test();
					} catch (Exception e) {
						e.printStackTrace();
						ReentrantT.doFinished(userInfo.getOpenId());
					}
				}
			}
		}else {
			// Non-sender route: the open id and the fingerprint text must both match, and the
			// first such row is returned without any expiry check.
			Cursor cursor = sqLiteDatabase.query("test",
					null,
					"userId=? And fingerprint=?",
					new String[]{userInfo.openId, new String(fingerprint)},
					null,
					null,
					null);
			if(cursor.moveToFirst()) {
				byte[] signedPreKey = cursor.getBlob(cursor.getColumnIndex("signedPreKey"));
				byte[] identityPubKey = cursor.getBlob(cursor.getColumnIndex("identityPubKey"));
				cursor.close();

				return new KeySQLiteHandler("SUCCESS", signedPreKey, identityPubKey);
			}else {
				cursor.close();
				AtomicBoolean atomicBoolean = new AtomicBoolean(false);
				ReentrantT.getDataGeneratedListenLock(userInfo.getOpenId(), atomicBoolean);
				// A false flag triggers requestTargetUserKeyInfo, and a failure there is printed
				// and followed by doFinished; this branch then falls through to NotFind without a
				// second read. A true flag instead rereads signedPreKeyInfo, not test, with an
				// expiry filter.
				if (!atomicBoolean.get()) {
					try {
						KeyDistributionHelper.requestTargetUserKeyInfo(fingerprint, userInfo.getOpenId());
					} catch (Exception e) {
						e.printStackTrace();
						ReentrantT.doFinished(userInfo.getOpenId());
					}
				}else {
					cursor = sqLiteDatabase.query("signedPreKeyInfo",
							null,
							"userId=? And fingerprint=?",
							new String[]{userInfo.openId, new String(fingerprint)},
							null,
							null,
							null);
					if (cursor.moveToFirst()) {
						do {
							long expire_time = cursor.getLong(cursor.getColumnIndex("signedpreKeyExpireTime"));
							long now = System.currentTimeMillis();

							if (expire_time > now) {
								byte[] identityPubKey = cursor.getBlob(cursor.getColumnIndex("identityPubKey"));
								byte[] signedPreKey = cursor.getBlob(cursor.getColumnIndex("signedPreKey"));
								cursor.close();
								return new KeySQLiteHandler("SUCCESS", signedPreKey, identityPubKey);
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}
		}
		// Reached by every route that did not return earlier, including the sender route after
		// test() runs.
		return new KeySQLiteHandler("NotFind", null, null);
	}

	/**
	 * Starts ten threads, each inserting one row into the test table with groupId 123 followed by
	 * the loop index (1230 to 1239). Each thread logs the insert's row id and then releases the
	 * count it took on the writable helper.
	 */
	public static void test() {

		for (int i = 0; i < 10; i++) {

			// Copied into an effectively final local so that the anonymous Runnable can capture
			// it.
			int finalI = i;
			new Thread(new Runnable() {
				@Override
				public void run() {

					SQLiteDatabase sqLiteDatabase = SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().getWritableDatabase();
					ContentValues contentValues = new ContentValues();
					contentValues.put("groupId", "123" + finalI);
					contentValues.put("groupLevel", "1234");
					contentValues.put("groupKey", "123");
					contentValues.put("status", "12345");
					contentValues.put("expireTime", 2141343414);
					contentValues.put("createTime", 234141252);
					contentValues.put("groupKeyFingerprint", 234141252);
					// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails,
					// and that value is what gets logged.
					long ads = sqLiteDatabase.insert("test", null, contentValues);
					Log.e("test", "" + ads);
					SqlLiteWriteAbleDataBaseHelper.getWriteAbleHelper().closeDatabase();
					contentValues.clear();

				}
			}).start();
		}
	}
}
