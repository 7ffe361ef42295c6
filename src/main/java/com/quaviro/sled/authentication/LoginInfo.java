/*
 * Holds the signed-in user's identity, credentials, admin flag and permissions. The user model is
 * loaded lazily from the user id, and the microblog account is fetched through that model. Static
 * helpers keep the login flag in a private "LoginInfo" preferences file that is opened on first
 * use. Other helpers compare enterprise codes and friendship through DUserModel and check password
 * length against localized messages. setAdmin also writes to SharedPrefManager, so the flag
 * outlives this object.
 */
package com.quaviro.sled.authentication;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UITools;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.extension.GsonFactory;

public class LoginInfo {
    static final int PASSWORD_MIN_LENGTH = 8;
    static final int PASSWORD_MAX_LENGTH = 16;
    protected static SharedPreferences sp;
    protected String userId;
    protected String loginId;
    protected String passWord;
    protected boolean isAdmin;
    protected PermissionInfo permissionInfo;
    protected DUserModel userModel;
    protected BlogAccountModel blogAccountModel;

    public LoginInfo() {
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLoginId() {
        return this.loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    /**
     * Returns an empty string when the build disallows saving passwords, even though the field
     * still holds the value; getPassWord2 skips that check.
     */
    public String getPassWord() {
        return !ATCompileUtil.ATLogin.IS_ALLOW_SAVE_PWD ? "" : this.passWord;
    }

    public String getPassWord2() {
        return this.passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public boolean isAdmin() {
        return this.isAdmin;
    }

    public void setAdmin(boolean admin) {
        this.isAdmin = admin;
        SharedPrefManager spm = SharedPrefManager.getInstance(BaseApplication.Instance);
        spm.setIsAdmin(admin);
    }

    public PermissionInfo getPermissionInfo() {
        return this.permissionInfo;
    }

    public void setPermissionInfo(PermissionInfo permissionInfo) {
        this.permissionInfo = permissionInfo;
    }

    /**
     * The field is assigned only after Gson parses successfully, so a parse failure is logged and
     * leaves the previous permissions in place.
     */
    public void setPermissionInfoString(String jsonString) {
        try {
            this.permissionInfo = GsonFactory.getGson().fromJson(jsonString, PermissionInfo.class);
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * Reads the userModel field directly rather than through getUserModel, so it returns false
     * until a model has been set or loaded. Any exception, such as a missing user or enterprise,
     * is logged and also yields false.
     */
    public boolean isOwner() {
        boolean isOwner = false;

        try {
            DEnterpriseModel model = DEnterpriseModel.getEnterpriseByECode(userModel.getECode());
            if (userModel.getUserId().equals(model.getOwnerId())) {
                isOwner = true;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return isOwner;
    }

    /**
     * Looks the user up by userId on the first call and caches the result; resetUserModel or
     * reloadUserModel make the next call look it up again.
     */
    public DUserModel getUserModel() {
        if (this.userModel == null) {
            this.userModel = DUserModel.getUserById(this.userId);
        }

        return this.userModel;
    }

    public void setUserModel(DUserModel m) {
        this.userModel = m;
    }

    public DUserModel reloadUserModel() {
        this.resetUserModel();
        return this.getUserModel();
    }

    public void resetUserModel() {
        this.userModel = null;
    }

    /**
     * Fetches on every call and overwrites the field; it needs getUserModel to return a non-null
     * model to supply the name.
     */
    public BlogAccountModel getBlogAccountModel() {
        this.blogAccountModel = MicroblogOperateApi.getCurrentMicroblogAccount(this.userId, this.getUserModel().getName(), 0);
        return this.blogAccountModel;
    }

    /**
     * Shared by all instances; obtained from the application once and reused.
     */
    protected static SharedPreferences getSp() {
        if (sp == null) {
            sp = CMBaseApplication.Instance.getSharedPreferences("LoginInfo", Context.MODE_PRIVATE);
        }

        return sp;
    }

    public static void setIsLogin(boolean isLogin) {
        LogPrint.debug("LoginInfo", "setIsLogin:" + isLogin);
        // commit writes synchronously, so isLogin sees the new value as soon as this returns.
        getSp().edit().putBoolean("isLogin", isLogin).commit();
    }

    public static boolean isLogin() {
        // Defaults to true when the flag has never been written.
        boolean isLogin = getSp().getBoolean("isLogin", true);
        LogPrint.debug("LoginInfo", "getIsLogin:" + isLogin);
        return isLogin;
    }

    public static boolean isSameCompany(String otherECode) {
        return DUserModel.isSameCompany(otherECode);
    }

    public static boolean isSameCompany(String otherECode, String userId) {
        // Also requires that the user id contain no "@", so "a@b" returns false even when the
        // enterprise code matches.
        return isSameCompany(otherECode) && !userId.contains("@");
    }

    public static boolean isSameCompanyOrIsFriend(DUserModel targetUser) {
        return isSameCompanyOrIsFriend(targetUser, false);
    }

    /**
     * A null user returns defaultValue; otherwise being a friend short-circuits the
     * enterprise-code check.
     */
    public static boolean isSameCompanyOrIsFriend(DUserModel targetUser, boolean defaultValue) {
        if (targetUser == null) {
            return defaultValue;
        } else {
            return targetUser.isFriend() || isSameCompany(targetUser.getECode());
        }
    }

    /**
     * pwd must be non-null. A null errorMsg is replaced by a local holder, so the message is then
     * discarded. The bounds are inclusive: 7 characters fails as too short with 8 in the message,
     * 8 to 16 pass, and 17 fails as too long with 16.
     */
    public static boolean validPassword(String pwd, OObject<String> errorMsg) {
        if (errorMsg == null) {
            errorMsg = new OObject<>();
        }

        if (pwd.length() < 8) {
            errorMsg.set(StringUtil.format(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.password_is_too_short_please_reset), new Object[]{8}));
            return false;
        } else if (pwd.length() > 16) {
            errorMsg.set(StringUtil.format(UITools.getLocaleTextResource(com.quaviro.sled.common.R.string.password_is_too_long_please_reset), new Object[]{16}));
            return false;
        } else {
            return true;
        }
    }
}
