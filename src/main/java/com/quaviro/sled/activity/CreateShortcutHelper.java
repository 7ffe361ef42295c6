/*
 * Builds launcher shortcuts and reports each outcome through callbacks. The create methods check
 * their input and build a HandleLinkShortcutActionActivity intent with baseIntent, then hand it to
 * pin, which requests the pinned shortcut through ShortcutManagerCompat and calls onSuccess or
 * fail. Pin and updateAccountShortcut share a private preferences file keyed by shortcut id. pin
 * writes 0 there, and getUnReadCount treats a missing entry as "no such shortcut".
 * updateAccountShortcut relabels only the service-account chat shortcuts that have such an entry,
 * so a chat shortcut has to be pinned through pin before its label can carry a count.
 */
package com.quaviro.sled.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.TextUtils;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.Method;

import org.json.JSONObject;

import com.quaviro.sled.tcp.link.ChatConversationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pins launcher shortcuts to a chat (contact, group, service account), a discovery service or a
 * light app. Every shortcut opens HandleLinkShortcutActionActivity, which checks the login and
 * then opens the target. The result is reported as JSON {id, name} or {id, error}.
 */
public class CreateShortcutHelper {
    /** The unread count each shortcut made by the app shows, by shortcut id. */
    protected static final String UNREAD_PREFS = "shortcut_unread";

    /** The shortcut id of a chat target: "<talkWithType>_<id>". */
    public static String createShortcutId(int talkWithType, String id) {
        // For example, type 2 and id "abc" give "2_abc". Service and app shortcuts use the
        // "service_" and "app_" prefixes instead, so their ids start differently from chat ids.
        return talkWithType + "_" + id;
    }

    /**
     * A null account reports {error:"no account"} with no id, because no shortcut id can be formed
     * yet.
     */
    public static void createAccount(Context context, DAccountModel accountModel, Method.Action onBefore,
                                     Method.Action1<JSONObject> onSuccess, Method.Action1<JSONObject> onFail) {
        if (accountModel == null) {
            fail(onFail, null, "no account");
            return;
        }
        createChat(context, DChatConversationModel.TALK_WITH_TYPE_ACCOUNT, accountModel.getAccountId(), accountModel.getName(), onBefore, onSuccess, onFail);
    }

    /**
     * The talk type comes from the selected item, so one method covers contacts, groups and the
     * other selectable chat kinds.
     */
    public static void createContact(Context context, SelectorModel model, Method.Action onBefore,
                                     Method.Action1<JSONObject> onSuccess, Method.Action1<JSONObject> onFail) {
        if (model == null) {
            fail(onFail, null, "no contact");
            return;
        }
        createChat(context, model.getTalkWithType(), model.getId(), model.getName(), onBefore, onSuccess, onFail);
    }

    /**
     * Needs non-empty action params. The intent carries only those params and none of the chat
     * extras, under the id "service_<id>".
     */
    public static void createService(Context context, ServiceModel model,
                                     Method.Action1<JSONObject> onSuccess, Method.Action1<JSONObject> onFail) {
        if (model == null || TextUtils.isEmpty(model.getActionParams())) {
            fail(onFail, null, "no service action");
            return;
        }
        Intent intent = baseIntent(context);
        intent.putExtra(HandleLinkShortcutActionActivity.ACTION_PARAMS_FLAG, model.getActionParams());
        pin(context, "service_" + model.getId(), model.getName(), intent, onSuccess, onFail);
    }

    public static void createApp(Context context, AppModel appModel,
                                 Method.Action1<JSONObject> onSuccess, Method.Action1<JSONObject> onFail) {
        if (appModel == null || TextUtils.isEmpty(appModel.getCode())) {
            fail(onFail, null, "no app");
            return;
        }
        String actionParams = "local://MyOpenApp4Shortcut?appCode=" + appModel.getCode();
        if (!TextUtils.isEmpty(appModel.getAppUrl())) {
            actionParams += "&appUrl=" + android.net.Uri.encode(appModel.getAppUrl());
        }
        Intent intent = baseIntent(context);
        intent.putExtra(HandleLinkShortcutActionActivity.ACTION_PARAMS_FLAG, actionParams);
        pin(context, "app_" + appModel.getCode(), appModel.getName(), intent, onSuccess, onFail);
    }

    /**
     * onBefore runs first, even when pinning fails afterwards. The talk type is stored as a string
     * extra.
     */
    protected static void createChat(Context context, int talkWithType, String id, String name, Method.Action onBefore,
                                     Method.Action1<JSONObject> onSuccess, Method.Action1<JSONObject> onFail) {
        if (onBefore != null) onBefore.invoke();
        Intent intent = baseIntent(context);
        intent.putExtra(HandleLinkShortcutActionActivity.ACTION_NAME_FLAG, HandleLinkShortcutActionActivity.CHAT_NAME);
        intent.putExtra(HandleLinkShortcutActionActivity.TALK_WITH_TYPE_FLAG, String.valueOf(talkWithType));
        intent.putExtra(HandleLinkShortcutActionActivity.ID_FLAG, id);
        intent.putExtra(HandleLinkShortcutActionActivity.NAME_FLAG, name);
        pin(context, createShortcutId(talkWithType, id), name, intent, onSuccess, onFail);
    }

    /**
     * Every shortcut intent starts here. Shortcut intents must carry an action, so VIEW is set.
     * NEW_TASK is added because the launcher starts the intent from outside any app task.
     */
    protected static Intent baseIntent(Context context) {
        Intent intent = new Intent(context, HandleLinkShortcutActionActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /** The cached picture of the shortcut ("shortcut_<id>" in the image folder), or the app icon. */
    protected static IconCompat createIcon(Context context, String shortcutId) {
        // A missing file, a file that decodes to null, or any error while reading falls back to
        // the app's launcher icon.
        try {
            File file = new File(DirectoryUtil.IMAGE_DIR_PATH, "shortcut_" + shortcutId);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) return IconCompat.createWithBitmap(bitmap);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return IconCompat.createWithResource(context, context.getApplicationInfo().icon);
    }

    /**
     * An empty or null name makes the shortcut id the visible label. Any exception goes to onFail
     * with its message, including one thrown by the onSuccess callback itself, since that call
     * sits inside the try.
     */
    protected static void pin(Context context, String shortcutId, String name, Intent intent,
                              Method.Action1<JSONObject> onSuccess, Method.Action1<JSONObject> onFail) {
        String label = TextUtils.isEmpty(name) ? shortcutId : name;
        try {
            if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
                fail(onFail, shortcutId, "the launcher does not support shortcuts");
                return;
            }
            ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, shortcutId)
                    .setShortLabel(label)
                    .setLongLabel(label)
                    .setIcon(createIcon(context, shortcutId))
                    .setIntent(intent)
                    .build();
            if (ShortcutManagerCompat.requestPinShortcut(context, info, null)) {
                // This 0 entry is what later marks the shortcut as made by the app: getUnReadCount
                // stops returning -1, and updateAccountShortcut starts including it.
                unreadPrefs(context).edit().putInt(shortcutId, 0).apply();
                if (onSuccess != null) {
                    JSONObject result = new JSONObject();
                    result.put("id", shortcutId);
                    result.put("name", label);
                    onSuccess.invoke(result);
                }
            } else {
                fail(onFail, shortcutId, "the shortcut was not created");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            fail(onFail, shortcutId, e.getMessage());
        }
    }

    /**
     * Does nothing without a callback. The id is left out when null, as in the input checks, and a
     * null error becomes "".
     */
    protected static void fail(Method.Action1<JSONObject> onFail, String shortcutId, String error) {
        if (onFail == null) return;
        JSONObject result = new JSONObject();
        try {
            if (shortcutId != null) result.put("id", shortcutId);
            result.put("error", error == null ? "" : error);
        } catch (Exception e) {
            e.printStackTrace();
        }
        onFail.invoke(result);
    }

    /**
     * One private file holds every shortcut's count, keyed by shortcut id.
     */
    protected static SharedPreferences unreadPrefs(Context context) {
        return context.getSharedPreferences(UNREAD_PREFS, Context.MODE_PRIVATE);
    }

    /** The unread count that the chat shortcut of the target shows; -1 when the app made no such shortcut. */
    public static int getUnReadCount(Context context, int talkWithType, String id) {
        // -1 is the default for a missing key, so it means "never pinned here". A pinned shortcut
        // with no unread messages reads 0.
        return unreadPrefs(context).getInt(createShortcutId(talkWithType, id), -1);
    }

    /** Relabels the shortcuts of these service accounts with the unread count of their conversations. */
    public static void updateAccountShortcut(Context context, List<String> accountIds) {
        // ShortcutManager exists only from API 25 (N_MR1), so older devices, and a null or empty
        // list, change nothing.
        if (accountIds == null || accountIds.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;
        List<ShortcutInfo> infos = new ArrayList<ShortcutInfo>();
        SharedPreferences.Editor editor = unreadPrefs(context).edit();
        for (String accountId : accountIds) {
            String shortcutId = createShortcutId(DChatConversationModel.TALK_WITH_TYPE_ACCOUNT, accountId);
            // Accounts without a recorded entry are skipped, so shortcuts the app never pinned are
            // left alone.
            if (getUnReadCount(context, DChatConversationModel.TALK_WITH_TYPE_ACCOUNT, accountId) == -1)
                continue;
            DChatConversationModel conversation = ChatConversationManager.getInstance().find(accountId);
            // An account with no loaded conversation counts as 0 unread.
            int count = conversation == null ? 0 : conversation.getUnreadCount();
            DAccountModel account = DAccountModel.getById(accountId);
            String name = account == null || TextUtils.isEmpty(account.getName()) ? shortcutId : account.getName();
            // For example, name "News" with 3 unread gives "News(3)". With 0 unread the plain name
            // is restored.
            String label = count > 0 ? name + "(" + count + ")" : name;
            // The intent is rebuilt the same way createChat builds it, so the updated shortcut
            // still opens the same chat. No icon is set in this update.
            Intent intent = baseIntent(context);
            intent.putExtra(HandleLinkShortcutActionActivity.ACTION_NAME_FLAG, HandleLinkShortcutActionActivity.CHAT_NAME);
            intent.putExtra(HandleLinkShortcutActionActivity.TALK_WITH_TYPE_FLAG, String.valueOf(DChatConversationModel.TALK_WITH_TYPE_ACCOUNT));
            intent.putExtra(HandleLinkShortcutActionActivity.ID_FLAG, accountId);
            intent.putExtra(HandleLinkShortcutActionActivity.NAME_FLAG, name);
            infos.add(new ShortcutInfo.Builder(context, shortcutId).setShortLabel(label).setLongLabel(label).setIntent(intent).build());
            editor.putInt(shortcutId, count);
        }
        // The new counts are saved only after updateShortcuts returns. If it throws, the stored
        // counts keep their old values.
        try {
            context.getSystemService(ShortcutManager.class).updateShortcuts(infos);
            editor.apply();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
