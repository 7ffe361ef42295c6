/*
 * Connects the email module to the app's IMAP session and message center. It reads the stored
 * login flag, reuses or opens a javax.mail Store held in LoginEnvironment, and fetches one day's
 * messages or a message count from a folder. It also builds a "new email" chat message tied to the
 * account whose code is "EmailNotify". A folder name containing "未读" switches fetching and
 * counting to unread-only mode, and a current IMAP host of imap.qq.com switches from server-side
 * search to scanning every message on the client. Server ports are derived from the address text
 * by ordered substring checks.
 */
package com.quaviro.sled.email.newcode.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.email.R;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.newcode.fragment.LoginEmailFragment;
import com.quaviro.sled.email.service.EMailService;
import com.quaviro.sled.email.utils.ConnUtil;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.eventbus.BGEventBus;
import com.quaviro.sled.eventbus.event.message.ReceiveNewMessageEvent;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.EmailAccount;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.model.EmailServerConfig;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UITools;
import com.sun.mail.imap.IMAPFolder;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailHelper {
    /**
     * Scratch buffer shared by getFatherOrg and getOrgFullName: getFatherOrg resets it to empty,
     * then each recursion level prepends a name plus a space, so an org X whose parent is P ends
     * as "P X ".
     */
    private static String fullName = "";
    /**
     * True when at least one EmailAccount row has isLogin=1; several such rows count the same as
     * one.
     */
    public static boolean isLogin()
    {
        List<EmailAccount> list = new Select().from(EmailAccount.class).where("isLogin=1").execute();
        return list != null && list.size() > 0;
    }

    /**
     * 通知一下，收到了新邮件
     */
    public static void notifyReceiveNewEmail()
    {
        // Everything keys off the account with code "EmailNotify"; without it nothing is posted or
        // updated. An event is posted at once, and the stored conversation is rewritten 800 ms
        // later.
        final DAccountModel accountModel = DAccountModel.getByCode("EmailNotify");
        if (accountModel == null) return;

        try
        {
            MessageModel msg = createEmailMessageModel(accountModel);
            // Failures while building or posting the event are only printed, and the delayed
            // conversation update below is still scheduled.
            msg.setNotifyIgnorePcOnline(true);
            ReceiveNewMessageEvent receiveNewMessageEvent = new ReceiveNewMessageEvent();
            receiveNewMessageEvent.setMsg(msg);
            BGEventBus.getInstance().getEventBus().post(receiveNewMessageEvent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs on the UI handler after 800 ms. It builds a second, fresh message model rather than
        // reusing msg, stores it as the conversation's message, saves and broadcasts
        // ACTION_MESSAGE_CENTER_UPDATE. If no conversation exists for the account id at that
        // moment, nothing is changed or broadcast.
        BaseApplication.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(accountModel.getAccountId());
                if(chatConversationModel != null)
                {
                    chatConversationModel.setMessageModel(createEmailMessageModel(accountModel).toDModel());
                    // The count is set to 1, not incremented, so repeated notifications still show
                    // a single unread entry; isNotifying reads this count back.
                    chatConversationModel.setUnreadCount(1);
                    chatConversationModel.save();

                    Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE);
                    BaseApplication.Instance.sendLocalBroadcast(intent);
                }
            }
        }, 800);
    }

    /**
     * 是否已经提示了新邮件，消息中心有新邮件的提示
     */
    public static boolean isNotifying()
    {
        final DAccountModel accountModel = DAccountModel.getByCode("EmailNotify");
        // A missing account or empty action params answers true, the same condition under which
        // clearNewEmailMsgCenterNotify does nothing.
        if(accountModel == null || TextUtils.isEmpty(accountModel.getActionParams()))return true;

        // Otherwise the answer is whether the account's conversation has an unread count above
        // zero; no conversation gives false.
        DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(accountModel.getAccountId());
        if(chatConversationModel != null)
        {
            return chatConversationModel.getUnreadCount() > 0;
        }
        return false;
    }

    public static MessageModel createEmailMessageModel(final DAccountModel accountModel)
    {
        // Created before the try so that if building the JSON or the message throws, the caller
        // gets an empty model instead of null; notifyReceiveNewEmail calls toDModel on the result.
        MessageModel messageModel = new MessageModel();

        String talkCompany = null;
        String talkId = accountModel.getAccountId();
        String talkName = accountModel.getName();
        int talkType = BaseMessageModel.TALK_WITH_TYPE_ACCOUNT;
        int msgType = BaseMessageModel.MSG_TYPE_COMPLEX;

        try {
            // Content shape: {"brief", "type":0, "invokeType":1, "action_param",
            // "contents":[{"content", "action_type":2, "action_param"}]}, with the account's
            // action params copied into both levels.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("brief","你有新的邮件");
            jsonObject.put("type", 0);
            jsonObject.put("invokeType",1);
            jsonObject.put("action_param",accountModel.getActionParams());
            JSONArray contents = new JSONArray();
            jsonObject.put("contents", contents);
            JSONObject contentsObj = new JSONObject();
            // The object is added to the array before its fields are filled; the array holds the
            // same reference, so the later puts still appear in the serialized string.
            contents.put(contentsObj);
            contentsObj.put("content", "你有新的邮件");
            contentsObj.put("action_type",2);
            contentsObj.put("action_param",accountModel.getActionParams());

            String content = jsonObject.toString();

            messageModel = LinkMessageClient.createMsgModelStatic(talkCompany, talkId, talkName,
                    talkType, msgType, content);
            // Marks the message unread, received and counted toward unread totals, with the notify
            // account itself as sender.
            messageModel.setIsRead(0);
            messageModel.setIsReceived(1);
            messageModel.setCountUnread(true);
            messageModel.setFromId(accountModel.getAccountId());
            messageModel.setFromName(accountModel.getName());
            messageModel.setKeyword("你收到了新的邮件");
            messageModel.setContentForUI("你收到了新的邮件");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return messageModel;
    }

    /**
     * 清空已读邮件的消息中心
     */
    public static void clearNewEmailMsgCenterNotify()
    {
        final DAccountModel accountModel = DAccountModel.getByCode("EmailNotify");
        // Same guard as isNotifying; when it passes and a conversation exists, the unread count
        // drops to 0 and the message center is told to refresh.
        if(accountModel == null || TextUtils.isEmpty(accountModel.getActionParams()))return;

        DChatConversationModel chatConversationModel = ChatConversationManager.getInstance().find(accountModel.getAccountId());
        if(chatConversationModel == null)return;

        chatConversationModel.setUnreadCount(0);
        chatConversationModel.save();

        Intent intent = new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE);
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * 登录
     */
    public static Store login()
    {
        // Both arguments null, so the overload falls back to the current credentials.
        return login(null, null);
    }

    /**
     * 登录
     */
    public static Store login(String account, String pwd)
    {
        Store store = null;

        try
        {
            // An empty or null argument falls back to LoginEnvironment's current user or password;
            // if either is still empty, null is returned without connecting.
            String loginAccounts = android.text.TextUtils.isEmpty(account)? LoginEnvironment.getInstance().getCurrentLoginUser(): account;
            String loginAccountsPwd = android.text.TextUtils.isEmpty(pwd) ? LoginEnvironment.getInstance().getCurrentLoginPassword() : pwd;
            if(android.text.TextUtils.isEmpty(loginAccounts) || android.text.TextUtils.isEmpty(loginAccountsPwd))
                return null;

            // The cached store is reused only when the resolved credentials equal the current ones
            // and a store exists. For example, login("b@x", "p") while the current user is "a@x"
            // always opens a new connection, and that store is not cached here.
            if( loginAccounts != null && loginAccounts.equals(LoginEnvironment.getInstance().getCurrentLoginUser())
                    && loginAccountsPwd != null && loginAccountsPwd.equals((LoginEnvironment.getInstance().getCurrentLoginPassword()) )
                    && LoginEnvironment.getInstance().store != null )
            {
                store = LoginEnvironment.getInstance().store;
            }

            if(store == null)
            {
                store = ConnUtil.login(loginAccounts, loginAccountsPwd);
            }
        }
        catch (Exception e)
        {
            // Any connection failure yields null.
            e.printStackTrace();
        }

        return store;
    }

    /**
     * 获取当天邮件
     */
    public static List<EmailMessageModel> getOneDateEmail(String account, Date date, String folder)
    {
        // Every exit path returns this list, so the caller gets an empty list, never null, on
        // failure.
        List<EmailMessageModel> emailMessageModels = new LinkedList<>();

        // Logs in lazily only when nothing is cached and the requested account is the current
        // user. The account argument is used only for this check; the folder lookup below always
        // uses the current user.
        if(LoginEnvironment.getInstance().store == null
                && account != null && account.equals(LoginEnvironment.getInstance().getCurrentLoginUser()))
        {
            Store store = login();
            if(store != null) {
                LoginEnvironment.getInstance().setStore(store);
            }
        }

        if(LoginEnvironment.getInstance().store == null)
        {
            return emailMessageModels;
        }

        //需要获取的数据时间
        Calendar willGetDataTime = Calendar.getInstance();
        // Truncated to local midnight in the device's default time zone, so 14:30 on the given day
        // becomes 00:00:00.000 of that day; both branches compare against this value.
        willGetDataTime.setTime(date);
        willGetDataTime.set(Calendar.HOUR_OF_DAY,0);
        willGetDataTime.set(Calendar.MINUTE,0);
        willGetDataTime.set(Calendar.SECOND,0);
        willGetDataTime.set(Calendar.MILLISECOND,0);

        // Only the server folder name is mapped here. The unmapped folder argument is still what
        // is checked for "未读" and passed to updateEmailModel.
        String foldername = EmailUtil.getFolderName(LoginEnvironment.getInstance().getCurrentLoginUser(),
                folder);

        Folder emailFolder = LoginEnvironment.getInstance().getIMAPFolder(foldername, Folder.READ_ONLY);
        if (emailFolder != null)
        {
            //判断是否是QQ邮箱
            try
            {
                // If the folder comes back closed it is opened read-write; an already open folder
                // is used in whatever mode it has.
                if(!emailFolder.isOpen()) emailFolder.open(Folder.READ_WRITE);
                String host = ConnUtil.getIMAPHost(LoginEnvironment.getInstance().getCurrentLoginUser());
                // The branch depends only on the exact host string of the current user.
                boolean isQQEmail = host.equals("imap.qq.com") ? true : false;
                // 如果是QQ邮箱
                if(isQQEmail)
                {
                    // Loads every message and walks from last to first, so matches come out in
                    // reverse folder order. The cost grows with folder size, not with the day's
                    // count. An exception on any message ends the scan, because only the outer
                    // catch covers this loop, and whatever was collected is returned.
                    Message[] messages = emailFolder.getMessages();
                    if (messages == null)return emailMessageModels;

                    for(int i = messages.length - 1; i >= 0; i--) {
                        Message msg = messages[i];

                        // The sent date is used when the server gives no received date; a message
                        // with neither is skipped.
                        Date receivedDate = msg.getReceivedDate();
                        if(receivedDate == null)
                            receivedDate = msg.getSentDate();
                        if(receivedDate != null)
                        {
                            // 当前邮件的收件时间
                            Calendar receivedCal = Calendar.getInstance();
                            // A match needs the same year, month and day in the local calendar as
                            // the requested date.
                            receivedCal.setTime(receivedDate);
                            // 如果是想要的时间的邮件
                            if (willGetDataTime.get(Calendar.YEAR) == receivedCal.get(Calendar.YEAR)
                                    && willGetDataTime.get(Calendar.MONTH) == receivedCal.get(Calendar.MONTH)
                                    && willGetDataTime.get(Calendar.DAY_OF_MONTH) == receivedCal.get(Calendar.DAY_OF_MONTH))
                            {
                                // 判断服务器中的邮件是否已读
                                boolean isSeen = false;
                                Flags flags = msg.getFlags();
                                if (flags.contains(Flags.Flag.SEEN))
                                {
                                    isSeen = true;
                                }
                                // In unread mode, seen messages are dropped; otherwise seen and
                                // unseen messages are both returned.
                                if (folder.contains("未读") && isSeen)
                                {
                                    continue;
                                }
                                // The IMAP UID becomes the email id handed to updateEmailModel.
                                Long emailId = ((IMAPFolder) emailFolder).getUID(msg);
                                EmailMessageModel newEmailMessage =
                                        EMailService.updateEmailModel(null,
                                                emailId, folder, msg,true,false);
                                emailMessageModels.add(newEmailMessage);
                            }
                        }
                    }
                }
                else // 如果不是QQ邮箱
                {
                    // A lower and an upper bound are set, so only messages received on the
                    // requested day match, as in the branch above.
                    SearchTerm comparisionTermGreaterAndEqual =
                            new ReceivedDateTerm(ComparisonTerm.GE, willGetDataTime.getTime());
                    // Cloned so the lower bound is kept. The range is [midnight, next midnight),
                    // the same day the branch above matches.
                    Calendar nextDay = (Calendar) willGetDataTime.clone();
                    nextDay.add(Calendar.DAY_OF_MONTH, 1);
                    SearchTerm comparisionTermLess =
                            new ReceivedDateTerm(ComparisonTerm.LT, nextDay.getTime());
                    // An AndTerm is used so that both cases hand the same kind of term
                    // to search.
                    SearchTerm term = new AndTerm(new SearchTerm[]
                            {
                                    comparisionTermGreaterAndEqual,
                                    comparisionTermLess,
                            });

                    if(folder.contains("未读"))
                    {
                        // Matches messages whose SEEN flag is not set and replaces the date-only
                        // term with a three-way AndTerm.
                        SearchTerm isUnread = new FlagTerm(new Flags(Flags.Flag.SEEN), false);
                        term = new AndTerm(new SearchTerm[]
                                {
                                        isUnread,
                                        comparisionTermGreaterAndEqual,
                                        comparisionTermLess,
                                });
                    }

                    LogPrint.debug("EMAIL", "开始搜索");

                    int num = emailFolder.getMessageCount();
                    // An empty folder returns before any search is sent.
                    if (num <= 0)return emailMessageModels;
                    Message[] messages = emailFolder.search(term);

                    if (messages == null)return emailMessageModels;
                    for (Message message : messages)
                    {
                        // Unlike the scan branch, a failure here skips only this message. The seen
                        // check below repeats the unread filter on the client.
                        try
                        {
                            Long emailId = ((IMAPFolder) emailFolder).getUID(message);
                            boolean isSeen = message.getFlags().contains(Flags.Flag.SEEN);
                            LogPrint.debug("cwj","判断服务器中的邮件是否已读："+isSeen);
                            // 如果是未读邮件，而且当前邮件确实是已读的，那么不加入结果
                            if(folder.contains("未读") && isSeen)continue;
                            EmailMessageModel newEmailMessage =
                                    EMailService.updateEmailModel(null,
                                            emailId, folder, message,true,false);
                            emailMessageModels.add(newEmailMessage);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (MessagingException e)
            {
                e.printStackTrace();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return emailMessageModels;
    }



    /**
     * 获取邮件数量
     */
    public static int getEmailCount(boolean isQQEmail, Store store, String folder)
    {
        // -1 is returned when the folder can't be found or an exception occurs.
        int count = -1;

        String foldername = EmailUtil.getFolderName(LoginEnvironment.getInstance().getCurrentLoginUser(),
                folder);
        // Uses the store passed in, not the cached one, so a count can be taken on a separate
        // connection.
        Folder emailFolder = LoginEnvironment.getInstance().getIMAPFolder(store, foldername, Folder.READ_ONLY);
        if (emailFolder == null) return count;
        try
        {
            if (isQQEmail) // 如果是QQ邮箱
            {
                Message[] messages = emailFolder.getMessages();
                if (messages == null) count = 0;
                if (folder.contains("未读")) // 如果是收取未读邮件
                {
                    for (int i = 0; i < messages.length; i++)
                    {
                        Message msg = messages[i];
                        // 判断服务器中的邮件是否为已读邮件
                        boolean isSeen = false;
                        Flags flags = msg.getFlags();
                        if (flags.contains(Flags.Flag.SEEN))  //判断邮件是否已读
                        {
                            isSeen = true;
                        }
                        if (isSeen == false) // 如果是未读邮件
                        {
                            // Count starts at -1, so the first unseen message sets it to 1 instead
                            // of 0. With unseen, seen, unseen the value goes -1, 1, 1, 2; with no
                            // unseen messages it stays at -1.
                            if (count <= 0) count = 1;
                            else count++;
                        }
                    }
                }
                else // 如果是收取所有的邮件
                {
                    // All-mail mode counts every message in the folder.
                    count = messages.length;
                }
            }
            else// 如果不是QQ邮箱
            {
                // Other hosts rely on the counts reported by the server.
                if (folder.contains("未读")) //判断邮箱类型
                {
                    count = emailFolder.getUnreadMessageCount();
                }
                else
                {
                    count = emailFolder.getMessageCount();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * 获取未读邮件数量
     */
    public static int getUnreadMessageCount(boolean isQQEmail, Store store, String folder)
    {
        // Like the unread mode of getEmailCount, but the count is always of unread messages
        // whatever the folder name. It also returns -1 when the folder does not exist, and because
        // the lookup is inside the try, a lookup error gives -1 too.
        int count = -1;
        try
        {
            String foldername = EmailUtil.getFolderName(LoginEnvironment.getInstance().getCurrentLoginUser(),
                    folder);
            Folder emailFolder = LoginEnvironment.getInstance().getIMAPFolder(store, foldername, Folder.READ_ONLY);
            if(emailFolder == null  || !emailFolder.exists()) return count;

            if (isQQEmail) // 如果是QQ邮箱
            {
                Message[] messages = emailFolder.getMessages();
                if (messages == null) count = 0;
                for (int i = 0; i < messages.length; i++)
                {
                    Message msg = messages[i];
                    // 判断服务器中的邮件是否为已读邮件
                    boolean isSeen = false;
                    Flags flags = msg.getFlags();
                    if (flags.contains(Flags.Flag.SEEN))  //判断邮件是否已读
                    {
                        isSeen = true;
                    }
                    if (isSeen == false) // 如果是未读邮件
                    {
                        if (count <= 0) count = 1;
                        else count++;
                    }
                }
            }
            else// 如果不是QQ邮箱
            {
                count = emailFolder.getUnreadMessageCount();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 获取签名
     */
    public static String getSignature(){
        // The login account's stored signature wins when it is non-empty; otherwise the template
        // is filled with the app name resolved in Locale.CHINA, whatever the device locale.
        EmailAccount account = EmailAccount.getLoginAccount();
        if(account != null && !TextUtils.isEmpty(account.getSigned()))
        {
            return account.getSigned();
        }
        return String.format("来自%s", UITools.getLocaleTextResource(R.string._app_name, Locale.CHINA));
    }

    /**
     * 获取父级组织名
     */
    private static String getFatherOrg(DUserModel model){
        // The reset is needed because getOrgFullName only prepends to the shared field.
        fullName = "";
        DOrganizationModel mOrg = DOrganizationModel.getById(model.getOrgId());
        if (mOrg != null) {
            getOrgFullName(mOrg);
        }
        return fullName;
    }

    /**
     * 逐级递归出父级组织名
     */
    private static void getOrgFullName(DOrganizationModel model){
        // Each level prepends the name of the organization looked up from the given model's
        // getOrgId(), then recurses to the parent while parentId is non-null and non-empty.
        DOrganizationModel mOrg = DOrganizationModel.getById(model.getOrgId());
        fullName = mOrg.getName()+ " " + fullName;
        DOrganizationModel fatherOrg;
        if (mOrg != null) {
            if(mOrg.getParentId() != null && !mOrg.getParentId().equals("")) {
                fatherOrg = DOrganizationModel.getById(mOrg.getParentId());
                if (mOrg != null) {
                    getOrgFullName(fatherOrg);
                }
            }
        }
    }

    /**
     * 退出邮箱账号
     */
    public static void LogoutEmail(BaseActivity context){
        // Clears the flag on every logged-in row so isLogin() turns false, then drops the cached
        // store.
        new Update(EmailAccount.class).set("isLogin=?",0).where("isLogin=?",1).execute();
        LoginEnvironment.getInstance().setStore(null);
        // The current user is read and saved as last login user before the current credentials are
        // cleared; after that the login fragment is opened.
        LoginEnvironment.getInstance().setLastLoginUser(LoginEnvironment.getInstance().getCurrentLoginUser());
        LoginEnvironment.getInstance().setcurrentLoginPassword(null);
        LoginEnvironment.getInstance().setcurrentLoginUser(null);
        LoginEmailFragment.startLoginEmailFragment(context, null);
    }

    /**
     * Built from the address alone: hosts come from ConnUtil and ports from the checks below;
     * emailName is not assigned here.
     */
    public static EmailServerConfig createConfig(String name)
    {
        if(android.text.TextUtils.isEmpty(name))return null;

        EmailServerConfig emailServerConfig = new EmailServerConfig();
        emailServerConfig.receiveHost = ConnUtil.getIMAPHost(false,  name);
        emailServerConfig.sendHost = ConnUtil.getSMTPHost(false, name);
        emailServerConfig.receivePort = getReceivePort(name);
        emailServerConfig.sendPort = getSendPort(name);
        return emailServerConfig;
    }

    public static EmailServerConfig getLocalConfig(String name)
    {
        if(android.text.TextUtils.isEmpty(name))return null;

        // The stored config is used only when its emailName is non-null and contained in name,
        // e.g. name "a@host" with emailName "host"; otherwise a config is derived afresh.
        EmailServerConfig emailServerConfig = EmailServerConfig.getConfig();
        if(emailServerConfig == null
                || emailServerConfig.emailName == null
                || !name.contains(emailServerConfig.emailName))
        {
            return createConfig(name);
        }

        return emailServerConfig;
    }

    private static String getReceivePort(String username)
    {
        if (android.text.TextUtils.isEmpty(username))return null;
        String port = "";
        if (username.contains("@customer-a.example"))
        {
            port = "993";
        }
        else if (username.contains("@gz") && !username.contains("@customer-b.example"))
        {//移动
            port = "993";
        }
        else if (username.contains("@139"))
        {//139
            port = "993";
        }
        else if (username.toLowerCase().contains("@qq"))
        {
            port = "993";
        }
        else if (username.contains("@163"))
        {
            port = "993";
        }
        else if (username.contains("@maker.example") || username.contains("@customer-b.example"))
        {
            port = "993";
        }
        else if (username.contains("@sina.com"))
        {
            port = "143";
        }
        else if (username.contains("@gmail.com"))
        {
            port = "993";
        }
        else if (username.contains("@263"))
        {
            port = "993";
        }
        else
        {
            port = "993";
        }
        return port;
    }

    private static String getSendPort(String username)
    {
        if (android.text.TextUtils.isEmpty(username))return null;
        String port = "";
        if (username.contains("@customer-a.example"))
        {
            port = "25";
        }
        else if (username.contains("@gz") && !username.contains("@customer-b.example"))
        {//移动
            return "smtp.chinamobile.com";
        }
        else if (username.contains("@139"))
        {//移动
            port = "25";
        }
        else if (username.toLowerCase().contains("@qq"))
        {
            port = "465";
        }
        else if (username.contains("@163"))
        {
            port = "25";
        }
        else if (username.contains("@maker.example") || username.contains("@customer-b.example"))
        {
            port = "25";
        }
        else if (username.contains("@sina.com"))
        {
            port = "25";
        }
        else if (username.contains("@gmail.com"))
        {
            port = "25";
        }
        else if (username.contains("@263"))
        {
            port = "25";
        }
        else
        {
            port = "25";
        }
        return port;
    }
}
