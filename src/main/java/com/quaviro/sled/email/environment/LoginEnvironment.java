package com.quaviro.sled.email.environment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.email.entity.Contact;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.model.EmailMessageModel;
import com.sun.mail.imap.IMAPFolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.Folder;
import javax.mail.Store;

/**
 * State of the signed-in mailbox: the IMAP store, the account and password, the mails already
 * shown per folder, the address book, and the time each folder was last searched on the server.
 */
public class LoginEnvironment {
    protected static final String SP_NAME = "email_login_environment";
    protected static final String KEY_LAST_LOGIN_USER = "lastLoginUser";
    protected static final String KEY_LAST_SEARCH_PREFIX = "lastSearchInServerTime_";

    private static LoginEnvironment instance;

    /** The connected IMAP store; null when signed out or not yet connected. */
    public Store store;

    protected String currentLoginUser;
    protected String currentLoginPassword;
    protected final Map<String, ArrayList<EmailMessageModel>> emailMap = new HashMap<String, ArrayList<EmailMessageModel>>();
    protected final List<Contact> contactList = new ArrayList<Contact>();

    public static synchronized LoginEnvironment getInstance() {
        if (instance == null) {
            instance = new LoginEnvironment();
        }
        return instance;
    }

    /**
     * A new store after sign-in: the mails cached for the previous store are dropped.
     */
    public synchronized void Init(Store store) {
        this.store = store;
        emailMap.clear();
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public String getCurrentLoginUser() {
        return currentLoginUser;
    }

    public void setcurrentLoginUser(String currentLoginUser) {
        this.currentLoginUser = currentLoginUser;
    }

    public String getCurrentLoginPassword() {
        return currentLoginPassword;
    }

    public void setcurrentLoginPassword(String currentLoginPassword) {
        this.currentLoginPassword = currentLoginPassword;
    }

    protected SharedPreferences getSp(Context context) {
        Context ctx = context != null ? context : BaseApplication.Instance;
        return ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The account that signed in last (kept across restarts).
     */
    public String getLastLoginUser() {
        return getSp(null).getString(KEY_LAST_LOGIN_USER, null);
    }

    public void setLastLoginUser(String lastLoginUser) {
        getSp(null).edit().putString(KEY_LAST_LOGIN_USER, lastLoginUser).apply();
    }

    /**
     * The mails shown for a folder (e.g. "收件箱"), never null.
     */
    public synchronized ArrayList<EmailMessageModel> getEmail(String folder) {
        String key = folder == null ? "" : folder;
        ArrayList<EmailMessageModel> list = emailMap.get(key);
        if (list == null) {
            list = new ArrayList<EmailMessageModel>();
            emailMap.put(key, list);
        }
        return list;
    }

    public synchronized void setEmail(String folder, List<EmailMessageModel> emails) {
        ArrayList<EmailMessageModel> list = getEmail(folder);
        list.clear();
        if (emails != null) {
            list.addAll(emails);
        }
    }

    /**
     * Adds a mail to a folder's list unless it is there already (same UID); atFirst puts a new
     * mail on top.
     */
    public synchronized void setOneEmailToList(String folder, EmailMessageModel email, boolean atFirst) {
        if (email == null) return;
        ArrayList<EmailMessageModel> list = getEmail(folder);
        for (EmailMessageModel m : list) {
            if (m.getUID() == email.getUID()) {
                return;
            }
        }
        if (atFirst) {
            list.add(0, email);
        } else {
            list.add(email);
        }
    }

    /**
     * Number of unread mails of the current account stored on this device.
     */
    public int getEmailUnReadCount() {
        if (TextUtils.isEmpty(currentLoginUser)) return 0;
        try {
            List<EmailMessageModel> list = EmailUtil.getAllUnseenEmailByAccount(currentLoginUser);
            return list == null ? 0 : list.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public List<Contact> getContactList() {
        return contactList;
    }

    /**
     * Whether the address book holds this contact: same address (ignoring case), or, with
     * matchId, the same server id.
     */
    public boolean isInContact(Contact contact, boolean matchId) {
        if (contact == null) return false;
        for (Contact c : new ArrayList<Contact>(contactList)) {
            if (c.getEmail() != null && contact.getEmail() != null && c.getEmail().equalsIgnoreCase(contact.getEmail())) {
                return true;
            }
            if (matchId && !TextUtils.isEmpty(c.getContactId()) && c.getContactId().equals(contact.getContactId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The server folder for a folder name or display name of the current account, opened in
     * mode (Folder.READ_ONLY / READ_WRITE); null when there is no store or it fails.
     */
    public IMAPFolder getIMAPFolder(String folderName, int mode) {
        return getIMAPFolder(store, folderName, mode);
    }

    public IMAPFolder getIMAPFolder(Store store, String folderName, int mode) {
        if (store == null || folderName == null) return null;
        try {
            if (!store.isConnected()) {
                store.connect();
            }
            String realName = EmailUtil.getFolderName(currentLoginUser, folderName);
            Folder folder = store.getFolder(realName);
            if (folder == null || !folder.exists()) {
                return null;
            }
            if (!folder.isOpen()) {
                folder.open(mode);
            } else if (mode == Folder.READ_WRITE && folder.getMode() != Folder.READ_WRITE) {
                folder.close(false);
                folder.open(mode);
            }
            return (IMAPFolder) folder;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected String lastSearchKey(String account, String folder) {
        String acc = TextUtils.isEmpty(account) ? currentLoginUser : account;
        return KEY_LAST_SEARCH_PREFIX + acc + "_" + folder;
    }

    /**
     * Remembers when a folder was last searched on the server (time as Date.toString()).
     */
    public void setLastSearchInServerTime(Context context, String account, String folder, String time) {
        getSp(context).edit().putString(lastSearchKey(account, folder), time).apply();
    }

    /**
     * When the folder was last searched on the server (ms), or now when never.
     */
    public long getLastSearchInServerTime(Context context, String account, String folder) {
        String time = getSp(context).getString(lastSearchKey(account, folder), null);
        if (!TextUtils.isEmpty(time)) {
            try {
                return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(time).getTime();
            } catch (Exception e) {
                try {
                    return Long.parseLong(time);
                } catch (Exception ignore) {
                }
            }
        }
        return System.currentTimeMillis();
    }
}
