/*
 * Turns action text in INI form, a bracketed section name followed by key=value lines, into a call
 * on an invoker class. The two convenience invoke overloads pack their arguments into an
 * ActionInvokeContext and pass it to the core invoke. The core invoke checks the text and parses
 * it with IniReader. It then fills in default and nested "param" values, builds the invoker
 * registered for the section name by reflection, and runs it through tryInvoke between the
 * optional listener's before and after hooks. ACTION_INVOKER_MAP is the shared registry;
 * tryAddECodeForOpenApp rewrites action text before it is run.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.exception.ActionUnsupportedException;
import com.quaviro.sled.module.IDiscoveryApi;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.UITools;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ActionInvokerManager {

    /**
     * Registry from section name to invoker class, looked up by exact, case-sensitive name. Every
     * class put here must extend BaseActionInvoker and have a public constructor taking a Context,
     * since invoke casts to that type and calls getConstructor(Context.class). Several names share
     * one class, which then tells them apart by actionName, as BlogDetailActionInvoker does.
     */
    public static Map<String, Class<?>> ACTION_INVOKER_MAP = new HashMap<String, Class<?>>();
    static {
        ACTION_INVOKER_MAP.put("BlogMessage", BlogDetailActionInvoker.class);
        ACTION_INVOKER_MAP.put("HotBlogRecommend", BlogDetailActionInvoker.class);
        ACTION_INVOKER_MAP.put("StartChat", StartChatActionInvoker.class);
        ACTION_INVOKER_MAP.put("OpenUrl", OpenUrlActionInvoker.class);
        ACTION_INVOKER_MAP.put("StartCheckin", StartCheckinActionInvoker.class);
        ACTION_INVOKER_MAP.put("OpenApp", OpenAppActionInvoker.class);
        ACTION_INVOKER_MAP.put("OpenProcess", OpenProcessActionInvoker.class);
        ACTION_INVOKER_MAP.put("AffairTodo", AffairTodoActionInvoker.class);
        ACTION_INVOKER_MAP.put("Message", MessageActionInvoker.class);
        ACTION_INVOKER_MAP.put("Data", DataInvoker.class);
        ACTION_INVOKER_MAP.put("BingoTouch", RemoteBingoTouchActionInvoker.class);
        ACTION_INVOKER_MAP.put("StartEmail", StartEmailActionInvoker.class);
        ACTION_INVOKER_MAP.put("SendSms", SendSmsActionInvoker.class);
        ACTION_INVOKER_MAP.put("OpenChat", OpenChatActionInvoker.class);
        ACTION_INVOKER_MAP.put("OpenBuiltIn", BuiltInActionInvoker.class);
        ACTION_INVOKER_MAP.put("OpenSubMenu", SubMenuActionInvoker.class);
        ACTION_INVOKER_MAP.put("RequestAnswer", RequestAnswerActionInvoker.class);
        ACTION_INVOKER_MAP.put("StartUserCard", StartUserCardActionInvoker.class);
        ACTION_INVOKER_MAP.put("StartBulletinVoice", StartBulletinVoiceActionInvoker.class);
        // This spelling and the next one map to the same invoker, so text using either name is
        // accepted.
        ACTION_INVOKER_MAP.put("OpenBulitinApp", OpenBuiltinAppActionInvoker.class);
        ACTION_INVOKER_MAP.put("OpenBuiltinApp", OpenBuiltinAppActionInvoker.class);
        ACTION_INVOKER_MAP.put("VideoRecordStart", VideoRecordStartActionInvoker.class);
        ACTION_INVOKER_MAP.put("Share", ShareActionInvoker.class);
        ACTION_INVOKER_MAP.put("Broadcast", BroadcastActionInvoker.class);
        ACTION_INVOKER_MAP.put("StartAddFriend", StartAddFriendActionInvoker.class);
        ACTION_INVOKER_MAP.put("FriendApply", FriendApplyListActionInvoker.class);
        ACTION_INVOKER_MAP.put("FriendApprove", FriendApplyListActionInvoker.class);
        ACTION_INVOKER_MAP.put("EnterpriseInvite", EnterpriseInviteActionInvoker.class);
        ACTION_INVOKER_MAP.put("GroupInvite", GroupInviteActionInvoker.class);
        ACTION_INVOKER_MAP.put("UnityTodo", UnityTodoActionInvoker.class);
        ACTION_INVOKER_MAP.put("LinkIDE", LinkIDEActionInvoker.class);
        ACTION_INVOKER_MAP.put("ReceiveCallInviteMsg", ReceiveCallInviteMsgInvoker.class);
        ACTION_INVOKER_MAP.put("FileTransfer", FileTransferInvoker.class);
    }

    /**
     *
     * @param context
     * @param actionName
     * @param paramsString
     * @param defaultParams 默认参数，如果参数中没有这些参数则使用默认的参数值
     * @param extra
     */
    public static Object invoke(Context context, String actionName, String paramsString, Map<String, String> defaultParams, Object extra) throws Exception {
        // The section header is built from actionName, so paramsString holds only key=value lines;
        // for example "OpenUrl" and "url=x" become "[OpenUrl]\nurl=x". No listener is set on this
        // path.
        IDiscoveryApi.ActionInvokeContext actionInvokeContext = new IDiscoveryApi.ActionInvokeContext();
        actionInvokeContext.setActionParamString("[" + actionName + "]" + "\n" + paramsString);
        actionInvokeContext.setDefaultParams(defaultParams);
        actionInvokeContext.setExtra(extra);

        return invoke(context, actionInvokeContext);
    }

    /**
     *
     * @param context
     * @param actionParamString
     * @param defaultParams 默认参数，如果参数中没有这些参数则使用默认的参数值
     * @param extra
     * @param onActionInvokeListener
     * @return
     * @throws Exception
     */
    public static Object invoke(Context context, String actionParamString, Map<String, String> defaultParams, Object extra, IDiscoveryApi.onActionInvokeListener onActionInvokeListener) throws Exception {
        IDiscoveryApi.ActionInvokeContext actionInvokeContext = new IDiscoveryApi.ActionInvokeContext();
        // The text is passed as is and must already start with its bracketed header.
        actionInvokeContext.setActionParamString(actionParamString);
        actionInvokeContext.setDefaultParams(defaultParams);
        actionInvokeContext.setExtra(extra);
        actionInvokeContext.setListener(onActionInvokeListener);

        return invoke(context, actionInvokeContext);
    }

    @SuppressWarnings("unchecked")
    public static Object invoke(Context context, IDiscoveryApi.ActionInvokeContext actionInvokeContext) throws Exception {
        // Whitespace is trimmed first, so text that is only whitespace counts as empty below.
        String actionParamString = actionInvokeContext.getActionParamString().trim();

        LogPrint.debug(actionParamString);

        if (TextUtils.isEmpty(actionParamString)) {
            throw new ActionUnsupportedException("actionParams empty!");
        }

        try {
            // The prefix up to and including the first ']' is tested with isMatch, so the text
            // must begin with a header: "[OpenUrl]\nurl=x" gives "[OpenUrl]" and passes,
            // "x[OpenUrl]" fails, and so does text with no ']' at all.
            if (actionParamString.indexOf("]") != -1) {
                String actionName = actionParamString.substring(0, actionParamString.indexOf("]") + 1);

                if (!isMatch(actionName)) {
                    throw new ActionUnsupportedException("actionParams match error!");
                }
            }
            else {
                throw new ActionUnsupportedException("actionParams match error!");
            }
        } catch (Exception e) {
            throw new ActionUnsupportedException("actionParams match error!");
        }


        IniReader params = new IniReader(actionParamString);

        // The loop returns on its first pass, so only the first section that getSections yields is
        // run; text with no sections falls through to return null.
        for (Map.Entry<String, Properties> entry : params.getSections().entrySet()){
            String actionName = entry.getKey();

            Properties properties = entry.getValue();

            Map<String, String> defaultParams = actionInvokeContext.getDefaultParams();

            if (defaultParams != null) {
                for (Map.Entry<String, String> param : defaultParams.entrySet()) {
                    String key = param.getKey();

                    // Defaults only fill gaps: a key already in the section is kept, and default
                    // entries with a null value are skipped.
                    if (!properties.containsKey(key) && param.getValue() != null) {
                        properties.setProperty(param.getKey(), param.getValue());
                    }
                }
            }

            // An unknown name shows a localized toast before throwing, so the user sees the
            // failure even if the caller swallows the exception.
            if (!ACTION_INVOKER_MAP.containsKey(actionName)) {
                String actionUnSupport = UITools.getLocaleTextResource(R.string.action_unsupport_update_to_open);
                BaseApplication.Instance.postToast(actionUnSupport, Toast.LENGTH_SHORT);
                throw new ActionUnsupportedException("can not find actionName! >>>>>>>>> actionParamString : " + actionParamString);
            }

            try {
                // 将 param 中的 ini 段内容合并到参数中
                if (properties.containsKey("param")) {
                    String appParamString = properties.getProperty("param");
                    IniReader appParamReader = new IniReader(appParamString);

                    for (Map.Entry<String, Properties> entry2 : appParamReader.getSections().entrySet()) {
                        for (Map.Entry<Object, Object> entry3 : entry2.getValue().entrySet()) {
                            properties.put(entry3.getKey().toString(), entry3.getValue().toString());
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            Class<?> invoker = ACTION_INVOKER_MAP.get(actionName);
            // A fresh invoker is built for each call; init must run before tryInvoke because
            // tryInvoke reads params.
            Constructor<?> constructor = invoker.getConstructor(Context.class);
            BaseActionInvoker baseActionInvoker = (BaseActionInvoker) constructor.newInstance(context);
            baseActionInvoker.init(actionName, properties, actionInvokeContext.getExtra(), actionInvokeContext.getBindServiceModel());

            if (actionInvokeContext.getListener() != null) {
                // A listener returning true from onInvokeBefore cancels the action: the invoker
                // never runs, onInvokeAfter is not called and null is returned.
                if (actionInvokeContext.getListener().onInvokeBefore(actionName, properties))
                    return null;
            }

            // onInvokeAfter runs in finally, so the listener hears about the action even when
            // tryInvoke throws; the exception is printed and passed on.
            try {
                baseActionInvoker.tryInvoke();
            }
            catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            finally {
                if (actionInvokeContext.getListener() != null)
                    actionInvokeContext.getListener().onInvokeAfter(actionName, properties);
            }

            // This is whatever the invoker stored through setInvokeResult by the time tryInvoke
            // returned, otherwise null.
            return baseActionInvoker.invokeResult;
        }

        return null;
    }

    /**
     * matches needs the whole string to be one bracketed group, and '.' does not match line breaks
     * here, so a header spanning lines fails.
     */
    public static boolean isMatch(String actionParams) {
        return actionParams.matches("\\[.*\\]");
    }

    public static boolean isActionExist(String action) {
        return ACTION_INVOKER_MAP.containsKey(action);
    }

    /**
     * True when any section name of the parsed text is registered; parse errors reach the caller.
     * Unlike invoke, this does not first check that the text starts with a header.
     */
    public static boolean isAction(String actionParams) throws Exception {
        IniReader params = new IniReader(actionParams);

        for (Map.Entry<String, Properties> entry : params.getSections().entrySet()){
            String actionName = entry.getKey();

            if (isActionExist(actionName))
                return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public static String tryAddECodeForOpenApp(String actionParamString) {
        try {
            IniReader params = new IniReader(actionParamString);
            HashMap<String, Properties> result = new HashMap<String, Properties>();

            for (Map.Entry<String, Properties> entry : params.getSections().entrySet()) {
                String actionName = entry.getKey();
                Properties properties = entry.getValue();
                Properties newProperties = new Properties();

                boolean isOpenApp = false;
                boolean hasECode = false;

                if ("OpenApp".equals(actionName))
                    isOpenApp = true;

                // Keys are cast to String, so a non-String key throws and the catch below returns
                // the input unchanged.
                Iterator<Object> keyIterator = properties.keySet().iterator();
                while(keyIterator.hasNext()){
                    String key=(String) keyIterator.next();
                    String value = properties.getProperty(key);
                    if ("key".equals(key) && "OpenApp".equals(value) && "OpenBuiltIn".equals(actionName))
                        isOpenApp = true;

                    if ("eCode".equals(key))
                        hasECode = true;

                    newProperties.setProperty(key, value);
                }

                if (isOpenApp && !hasECode) {
                    String ecode = SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode();

                    if (!TextUtils.isEmpty(ecode)) {
                        newProperties.setProperty("eCode", ecode);
                    }
                }

                result.put(actionName, newProperties);
            }

            // Output is written from a HashMap and from Properties, so sections and keys may come
            // out in a different order than the input; values are written raw, without escaping.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Properties> entry : result.entrySet()) {
                String k = entry.getKey();
                Properties properties = entry.getValue();

                sb.append("[" + k + "]");
                sb.append("\n");

                Iterator<Object> keyIterator = properties.keySet().iterator();
                while(keyIterator.hasNext()){
                    String key=(String) keyIterator.next();
                    String value = properties.getProperty(key);
                    sb.append(key + "=" + value);
                    sb.append("\n");
                }
            }
            return sb.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return actionParamString;
        }
    }
}
