/*
 * Persists mail accounts in an ActiveAndroid table and switches which one is in use.
 * updateLoginState clears isLogin on every row, then flags, stamps and saves the chosen row, and
 * finally notifies the single static listener. Lookups by address, by login flag and by latest
 * login all read the same table. getAllAccount narrows rows to the app user resolved through the
 * auth module, and getAllEmail finds stored mails by this account's address.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A mail account set up in the app (userName is the address). The one with isLogin is in use;
 * ILoginChangeListenner hears when that changes.
 */
@Table(name = "EmailAccount")
public class EmailAccount extends Model implements Serializable {
    @Column(name = "userName")
    @Key
    public String userName;

    @Column(name = "passWord")
    public String passWord;

    @Column(name = "signed")
    public String signed;

    @Column(name = "senderName")
    public String senderName;

    @Column(name = "isLogin")
    public boolean isLogin;

    @Column(name = "belongUserId")
    public String belongUserId;

    @Column(name = "lastLoginTime")
    protected long lastLoginTime;


    /** Told when the account in use changes. */
    public interface ILoginChangeListenner {
        void onLoginChange();
    }

    /**
     * Only one listener is held; setting a new one replaces the previous one, and setting null
     * stops notifications.
     */
    private static ILoginChangeListenner onLoginChangeListnner;

    public static ILoginChangeListenner getOnLoginChangeListnner() {
        return onLoginChangeListnner;
    }

    public static void setOnLoginChangeListnner(ILoginChangeListenner listener) {
        onLoginChangeListnner = listener;
    }

    /**
     * Any exception while asking the auth module for the login info is swallowed and yields null,
     * which the callers here treat as no app user known.
     */
    private static String currentUserId() {
        try {
            return com.quaviro.sled.module.ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        } catch (Exception e) {
            return null;
        }
    }

    public static EmailAccount getAccountByEmail(String email) {
        // executeSingle returns the first matching row or null. SQLite compares text
        // case-sensitively by default, so the address must match exactly.
        return new Select().from(EmailAccount.class).where("userName=?", email).executeSingle();
    }

    /** The accounts of the logged-in user. */
    public static List<EmailAccount> getAllAccount() {
        String userId = currentUserId();
        // With no app user known, every stored account is returned, whoever owns it.
        if (userId == null)
            return new Select().from(EmailAccount.class).execute();
        // Rows saved without an owner (null belongUserId) are listed for every user, alongside the
        // current user's own rows.
        return new Select().from(EmailAccount.class).where("belongUserId=? or belongUserId is null", userId).execute();
    }

    /** The account in use, or null. */
    public static EmailAccount getLoginAccount() {
        // isLogin is stored as 1 or 0; if several rows were flagged, only one of them is returned.
        return new Select().from(EmailAccount.class).where("isLogin=1").executeSingle();
    }

    /** The address of the account used last, or null. */
    public static String getLastEmailAccount() {
        // The highest lastLoginTime wins. Accounts never passed through updateLoginState keep 0
        // and sort last.
        EmailAccount account = new Select().from(EmailAccount.class).orderBy("lastLoginTime desc").executeSingle();
        return account == null ? null : account.userName;
    }

    /** Makes the account userName (with its password) the one in use, and tells the listener. */
    public static void updateLoginState(String userName, String passWord) {
        // Clearing the flag on every row first is what leaves the chosen account as the only one
        // flagged once the save below succeeds.
        new Update(EmailAccount.class).set("isLogin=0").execute();
        EmailAccount account = getAccountByEmail(userName);
        // A new address gets a fresh row owned by the current app user, or by nobody if none is
        // known; getAllAccount lists it either way.
        if (account == null) {
            account = new EmailAccount();
            account.userName = userName;
            account.belongUserId = currentUserId();
        }
        account.passWord = passWord;
        account.isLogin = true;
        account.lastLoginTime = System.currentTimeMillis();
        // The row is saved before the listener runs, so the listener can read the new state
        // through getLoginAccount.
        account.save();
        if (onLoginChangeListnner != null)
            onLoginChangeListnner.onLoginChange();
    }

    /** The stored mails of this account. */
    public List<EmailMessageModel> getAllEmail() {
        // Mails are matched by this account's address in their emailAccount column, not by row id.
        return new Select().from(EmailMessageModel.class).where("emailAccount=?", userName).execute();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getSigned() {
        return signed;
    }

    public void setSigned(String signed) {
        this.signed = signed;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public String getBelongUserId() {
        return belongUserId;
    }

    public void setBelongUserId(String belongUserId) {
        this.belongUserId = belongUserId;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

}
