/*
 * Checks whether the signed-in account has unread inbox mail newer than the last check, and if so
 * raises the new-mail notice. startCheck runs check on its own thread, and the checking flag turns
 * away calls that overlap. check signs in through MailHelper and reads the unseen inbox mails from
 * EMailService.checkUnseenEMail. It then compares their highest UID with the one stored for the
 * account in shared preferences.
 */
package com.quaviro.sled.email.newcode.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.service.EMailService;
import com.quaviro.sled.email.utils.MailReceiver;
import com.quaviro.sled.util.Method;

import java.util.List;

import javax.mail.Store;

/**
 * Checks the signed-in inbox for unread mail that arrived since the last check and, when there is
 * some, puts the "new mail" notice into the message center.
 */
public class CheckNewEmailHelper {
    public static final String SP_NAME = "check_new_email";
    /**
     * The account address is appended to this prefix, so each account keeps its own highest
     * recorded UID.
     */
    protected static final String KEY_LAST_UID = "last_unseen_uid_";

    private static CheckNewEmailHelper instance;
    protected volatile boolean checking;

    public static synchronized CheckNewEmailHelper getInstance() {
        if (instance == null) {
            instance = new CheckNewEmailHelper();
        }
        return instance;
    }

    /**
     * Runs the check on a new thread; callback (on that thread) gets whether the check itself
     * succeeded. notify false only records what was seen.
     */
    public void startCheck(final boolean notify, final Method.Action1<Boolean> callback) {
        // While a check is running, the call is refused and false goes to the callback at once, on
        // the caller's thread.
        if (checking) {
            if (callback != null) callback.invoke(false);
            return;
        }
        checking = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    success = check(notify);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally so that a failed check does not block later ones; the
                    // callback runs after this, so it may start a new check.
                    checking = false;
                }
                if (callback != null) callback.invoke(success);
            }
        }).start();
    }

    protected boolean check(boolean notify) throws Exception {
        String account = LoginEnvironment.getInstance().getCurrentLoginUser();
        Store store = MailHelper.login();
        if (store == null || TextUtils.isEmpty(account)) {
            return false;
        }
        List<MailReceiver> unseen = EMailService.checkUnseenEMail(store, account);
        // Example: unseen UIDs 12, 40 and 31 give maxUid 40. With no unseen mail it stays 0, which
        // exceeds no stored value, so nothing is written or notified.
        long maxUid = 0;
        for (MailReceiver receiver : unseen) {
            maxUid = Math.max(maxUid, receiver.getUID());
        }
        SharedPreferences sp = BaseApplication.Instance.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        long lastUid = sp.getLong(KEY_LAST_UID + account, 0);
        // Only a UID above the recorded one counts, so mails left unread do not notify twice; the
        // UID is stored even when notify is false.
        if (maxUid > lastUid) {
            sp.edit().putLong(KEY_LAST_UID + account, maxUid).apply();
            if (notify && !MailHelper.isNotifying()) {
                MailHelper.notifyReceiveNewEmail();
            }
        }
        return true;
    }
}
