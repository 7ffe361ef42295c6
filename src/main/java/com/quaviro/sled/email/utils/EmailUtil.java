package com.quaviro.sled.email.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.activeandroid.query.Select;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.fragment.EmailListFragment;
import com.quaviro.sled.email.service.EMailService;
import com.quaviro.sled.model.EmailAccount;
import com.quaviro.sled.model.EmailAttachmentFileModel;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

public class EmailUtil {
    public static final String emailCheckStr = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
    public static String[] emailSuffix = new String[]{"@qq.com", "@vendor.example", "@carrier.example", "@163.com", "@139.com", "@sina.com", "@client-one.example", "@client-two.example"};
    private static StringBuffer mailContent = new StringBuffer();

    public static List<EmailMessageModel> getEmailByUID(long uid, String dataSrc) {
        return new Select()
                .from(EmailMessageModel.class)
                .where("UID=? and emailAccount=? and emailBox=?", uid, LoginEnvironment.getInstance().getCurrentLoginUser(), dataSrc)
                .execute();
    }

    public static String getEmailDataSrcByUID(long uid) {
        List<EmailMessageModel> ls = new Select("emailBox")
                .from(EmailMessageModel.class)
                .where("UID=? and emailAccount=?", uid, LoginEnvironment.getInstance().getCurrentLoginUser())
                .execute();
        if (ls == null || ls.size() == 0)
            return null;
        return ls.get(0).getEmailBox();
    }

    public static List<EmailMessageModel> getEmailByUID(long uid) {
        String dataSrc = getEmailDataSrcByUID(uid);

        if (dataSrc == null)
            return new ArrayList<EmailMessageModel>();

        return new Select("mId", "UID", "isNew")
                .from(EmailMessageModel.class)
                .where("UID=? and emailAccount=? and emailBox=?", uid, LoginEnvironment.getInstance().getCurrentLoginUser(), dataSrc)
                .execute();
    }


    public static List<EmailMessageModel> getAllEmailByFolder(String dataSrc) {
        List<EmailMessageModel> ls;
        if (dataSrc.contains("未读"))
            ls = new Select().from(EmailMessageModel.class)
                    .where("emailBox=? and emailAccount=? and isNew=1", dataSrc, LoginEnvironment.getInstance().getCurrentLoginUser())
                    .groupBy("UID")
                    .orderBy("sentdata DESC")
                    .execute();
        else
            ls = new Select().from(EmailMessageModel.class)
                    .where("emailBox=? and emailAccount=?", dataSrc, LoginEnvironment.getInstance().getCurrentLoginUser())
                    .groupBy("UID")
                    .orderBy("sentdata DESC")
                    .execute();
        if(ls == null)
            ls = new ArrayList<EmailMessageModel>();

        return ls;
    }

    public static List<EmailMessageModel> getAllUnseenEmailByAccount(String account) {
        return new Select().from(EmailMessageModel.class)
                .where("emailAccount=? and isNew=1",account)
                .groupBy("UID")
                .orderBy("sentdata DESC")
                .execute();
    }


    public static List<EmailMessageModel> getAllUIDByFolder(String dataSrc) {
        return new Select("mId", "UID","msgNumber", "emailBox").from(EmailMessageModel.class)
                .where("emailBox=? and emailAccount=?", dataSrc, LoginEnvironment.getInstance().getCurrentLoginUser())
                .orderBy("UID DESC ")
                .execute();
    }

    public static InputStream getEmailAttachmentInputStream(EmailAttachmentFileModel attachmentModel) throws Exception {
        List<EmailMessageModel> ls = new Select("emailBox")
                .from(EmailMessageModel.class)
                .where("UID=? and emailAccount=?", attachmentModel.getEmailUID(), attachmentModel.getEmailAccount())
                .execute();
        if (ls == null || ls.size() == 0)
            return null;

        String dataSrc = ls.get(0).getEmailBox();
        if (dataSrc == null)
            return null;

        return getEmailAttachmentInputStream(attachmentModel, dataSrc);
    }


    public static InputStream getEmailAttachmentInputStream(EmailAttachmentFileModel attachmentModel, String dataSrc) throws Exception {
        IMAPFolder folder;

        if (attachmentModel.getEmailAccount().equals(LoginEnvironment.getInstance().getCurrentLoginUser())) {
            folder = LoginEnvironment.getInstance().getIMAPFolder(dataSrc, 2);
        } else {
            EmailAccount account = EmailAccount.getAccountByEmail(attachmentModel.getEmailAccount());
            if (account == null)
                return null;

            Store store = ConnUtil.login(account.userName, account.passWord);

            if (store == null) {
                return null;
            }

            String folderName = dataSrc;
            try {
                if (folderName.contains("未读") || folderName.equals("收件箱")) {
                    folderName = "INBOX";
                }

                if (!store.isConnected()) {
                    store.connect();
                }

                folder = (IMAPFolder) store.getFolder(folderName);
            } catch (Exception e) {
                LogPrint.debug("**************获取文件夹失败：", e.getMessage());
                return null;
            }
            if (folder == null) {
                return null;
            }

            if (!folder.isOpen()) {
                try {
                    folder.open(Folder.READ_WRITE);
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
            }
        }

        InputStream is = null;
        Message message = folder.getMessageByUID(attachmentModel.getEmailUID());
        if (message != null) {
            try {
                is = getEmailAttachmentInputStream(message, attachmentModel.getShowFileName());
            } catch (Exception e) {
                MimeMessage mimeMessage;
                e.printStackTrace();
                mimeMessage = new MimeMessage((MimeMessage) message);
                is = getEmailAttachmentInputStream(mimeMessage, attachmentModel.getShowFileName());
            }
        }
        return is;
    }


    //Part参数传递message
    public static InputStream getEmailAttachmentInputStream(Part part, String fileName) throws Exception {
        if (part.isMimeType("multipart/*") || part.isMimeType("message/rfc822")) {
            if (part.getContent() instanceof Multipart) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0, n = multipart.getCount(); i < n; i++) {
                    //最终Part类型的对象，会被解析成单独的流对象
                    InputStream is = getEmailAttachmentInputStream(multipart.getBodyPart(i), fileName);
                    if (is != null)
                        return is;
                }
            } else {
                Multipart multipart = new MimeMultipart(new ByteArrayDataSource(part.getInputStream(), "multipart/*"));
                for (int i = 0, n = multipart.getCount(); i < n; i++) {
                    //最终Part类型的对象，会被解析成单独的流对象
                    InputStream is = getEmailAttachmentInputStream(multipart.getBodyPart(i), fileName);
                    if (is != null)
                        return is;
                }
            }

        } else if (part.getDisposition() != null && part.getDisposition().equals(Part.ATTACHMENT)) {
            //一个Part类型的对象不一定就是一个html或者文本，更可能是个附件
            String name = part.getFileName();
            if (name != null) {
                if (name.indexOf("=?gb18030?") != -1) {
                    name = name.replace("gb18030", "gb2312");
                }
                name = MimeUtility.decodeText(name);
                if (name.equals(fileName)) {
                    return part.getInputStream();
                }
            }
        }
        return null;
    }

    public static boolean isMatchContent(Part part, String keyword) throws Exception {
        String contentType = part.getContentType();
        boolean connName = false;
        if (contentType.indexOf("name") != -1)
            connName = true;
        if (part.isMimeType("text/*") && !connName) {
            String content = (String) part.getContent();
            return content.contains(keyword);
        } else if (part.isMimeType("multipart/*") || part.isMimeType("message/rfc822")) {
            if (part.getContent() instanceof Multipart) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0, n = multipart.getCount(); i < n; i++) {
                    //最终Part类型的对象，会被解析成单独的流对象
                    boolean isMatch = isMatchContent(multipart.getBodyPart(i), keyword);
                    if (isMatch)
                        return true;
                }
            } else {
                Multipart multipart = new MimeMultipart(new ByteArrayDataSource(part.getInputStream(), "multipart/*"));
                for (int i = 0, n = multipart.getCount(); i < n; i++) {
                    //最终Part类型的对象，会被解析成单独的流对象
                    boolean isMatch = isMatchContent(multipart.getBodyPart(i), keyword);
                    if (isMatch)
                        return true;
                }
            }
        }

        return false;
    }

    // 解析邮件，获得收件人的邮箱地址
    public static String getToStr(Message message) throws Exception {
        String toStr = "";
        InternetAddress[] address = (InternetAddress[]) message.getRecipients(MimeMessage.RecipientType.TO);
        if (address != null) {
            for (int i = 0; i < address.length; i++) {
                String mailaddress = address[i].getAddress();
                if (mailaddress != null) {
                    mailaddress = MimeUtility.decodeText(mailaddress);
                } else {
                    mailaddress = "";
                }
                String name = address[i].getPersonal();
                if (name != null) {
                    name = MimeUtility.decodeText(name);
                } else {
                    name = "";
                }
                toStr += name + "<" + mailaddress + ">" + ";";
            }
        }
        return toStr;
    }

    //获取邮件图片
    public static void getEmailImage(EmailMessageModel emailMessageModel, Handler handler) {
        IMAPFolder folder = LoginEnvironment.getInstance().getIMAPFolder(emailMessageModel.getEmailBox(), IMAPFolder.READ_ONLY);
        try {
            Message message;
            if (emailMessageModel.getEmailAccount().toLowerCase().endsWith("@qq.com")) {
                message = folder.getMessage(emailMessageModel.getMsgNumber());
            } else {
                message = folder.getMessageByUID(emailMessageModel.getUID());
            }

            if (message == null)
                return;
            getEmailImage(message);
            android.os.Message msg = new android.os.Message();
            msg.what = 7;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean getEmailImage(Part part) throws Exception {
        String contentType = part.getContentType();
        if (part.isMimeType("multipart/*") || part.isMimeType("message/rfc822")) {
            if (part.getContent() instanceof Multipart) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0, n = multipart.getCount(); i < n; i++) {
                    //最终Part类型的对象，会被解析成单独的流对象
                    getEmailImage(multipart.getBodyPart(i));
                }
            } else {
                Multipart multipart = new MimeMultipart(new ByteArrayDataSource(part.getInputStream(), "multipart/*"));
                for (int i = 0, n = multipart.getCount(); i < n; i++) {
                    //最终Part类型的对象，会被解析成单独的流对象
                    getEmailImage(multipart.getBodyPart(i));
                }
            }

        } else if (contentType.toLowerCase().contains("image/") || contentType.toLowerCase().contains("application/")) {
            String[] contentids = part.getHeader("Content-ID");
            if (contentids != null && contentids.length > 0) {
                String contentid = contentids[0];
                contentid = contentid.replace("<", "").replace(">", "");

                String filePath = AppGlobal.sdcardDir + "Email/image";
                String fileName = "/" + contentid.replace("\"", "").replace("<img src=", "") + ".jpg";
                String path = filePath + fileName;

                File file = new File(filePath);
                if (!file.exists()) {
                    file.mkdirs();
                }

                File image = new File(path);
                if (!image.exists()) {
                    image.createNewFile();
                }

                DataOutputStream output = null;
                try {
                    output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
                            image)));
                    BASE64DecoderStream test = (BASE64DecoderStream) part.getContent();
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    while ((size = test.read(buffer)) != -1) {
                        output.write(buffer, 0, size);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        return false;
    }


    public static boolean attchmentFileExists(String filePath) {
        File dir = new File(AppGlobal.sdcardDir + "Email/Attachment");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File storefile = new File(AppGlobal.sdcardDir + "Email/Attachment/" + filePath);
        return storefile.exists();
    }

    public static void deleteAttment(EmailAttachmentFileModel attachmentFileModel) {
        File dir = new File(AppGlobal.sdcardDir + "Email/Attachment");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File storefile = new File(AppGlobal.sdcardDir + "Email/Attachment/" + attachmentFileModel.getSaveFileName());
        if (storefile.exists()) {
            storefile.delete();
        }
    }

    private static void compileMailContent(Part part, String textType) throws Exception {
        String contentType = part.getContentType();
        boolean connName = false;
        if (contentType.indexOf("name") != -1)
            connName = true;
        if (textType.equals("text") && part.isMimeType("text/plain") && !connName) {
            String content = "";
            try {
                content = part.getContent().toString();
            } catch (Exception e) {
                LogPrint.debug("EmailUtil", "解析正文异常part.getContent().toString()");
                e.printStackTrace();
            }
            mailContent.append(content);
        } else if (textType.equals("html") && part.isMimeType("text/html") && !connName) {
            if (mailContent.length() > 0)
                mailContent.setLength(0);
            String contentStr;
            if (part.getContent() instanceof InputStream) {
                contentStr = parseInputStream((InputStream) part.getContent(), parseCharset(contentType));
            } else {
                contentStr = part.getContent().toString();
            }
            mailContent.append(contentStr);
        } else if (part.isMimeType("message/rfc822")) {
            compileMailContent((Part) part.getContent(), textType);
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart;
            if (part.getContent() instanceof Multipart) {
                multipart = (Multipart) part.getContent();
                for (int i = 0, n = multipart.getCount(); i < n; i++) {
                    compileMailContent(multipart.getBodyPart(i), textType);
                }
            } else {
                InputStream is = part.getInputStream();
                ByteArrayDataSource dataSource = new ByteArrayDataSource(is, "multipart/*");
                multipart = new MimeMultipart(dataSource);
                for (int i = 0, n = multipart.getCount(); i < n; i++) {
                    compileMailContent(multipart.getBodyPart(i), textType);
                }
            }
        }

    }

    private static String parseInputStream(InputStream is, String charset) throws IOException, MessagingException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] readByte = new byte[1024];
        int count;
        try {
            while ((count = is.read(readByte)) != -1) {
                bytes.write(readByte, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // decode all bytes at once so multi-byte characters split between reads stay intact
            return new String(bytes.toByteArray(), charset == null ? "GBK" : charset);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String parseCharset(String contentType) {
        if (!contentType.contains("charset"))
            return null;

        if (contentType.contains("gbk"))
            return "GBK";
        else if (contentType.contains("GB2312") || contentType.contains("gb18030")) {
            return "gb2312";
        }

        String sub = contentType.substring(contentType.indexOf("charset") + 8);
        sub = sub.replace("\"", "");
        if (sub.contains(";")) {
            return sub.substring(0, sub.indexOf(";"));
        } else {
            return sub;
        }
    }

    /**
     * 获取邮件正文 支持gbk,gb2312
     */
    public static String getEmailCont(EmailMessageModel messageModel, String textType) throws Exception {
        List<EmailMessageModel> ls = new Select("emailBox")
                .from(EmailMessageModel.class)
                .where("UID=? and emailAccount=?", messageModel.getUID(), messageModel.getEmailAccount())
                .execute();

        if (ls == null || ls.size() == 0)
            return "";

        String dataSrc = ls.get(0).getEmailBox();
        if (dataSrc == null)
            return "";

        IMAPFolder folder = LoginEnvironment.getInstance().getIMAPFolder(dataSrc, 2);
        Message message = folder.getMessageByUID(messageModel.getUID());
        if (message == null)
            return "";

        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);

        compileMailContent(message, textType);
        String content = mailContent.toString();
        mailContent.setLength(0);
        return content;
    }

    private static boolean isCheckingUnseenEmail = false;

    public static void checkUnseenEMail(final Context context) {
        if (isCheckingUnseenEmail) {
            return;
        }

        isCheckingUnseenEmail = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<MailReceiver> unSeenList = new ArrayList<MailReceiver>();
                    List<EmailAccount> allAccount = EmailAccount.getAllAccount();
                    if (allAccount == null || allAccount.size() == 0) {
                        allAccount = new ArrayList<EmailAccount>();
                        EmailAccount account = new EmailAccount();
                        account.userName = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getEmail();
                        account.passWord = ModuleApiManager.getAuthApi().getLoginInfo().getPassWord();
                        allAccount.add(account);
                    }
                    SharedPreferences lastSyncSharedPreferences = context.getSharedPreferences("CHECKUNSEENEMAIL", Context.MODE_PRIVATE);
                    for (int n = 0; n < allAccount.size(); n++) {
                        if (EmailListFragment.getIsLoading())
                            return;

                        EmailAccount account = allAccount.get(n);
                        String key = "email_" + account.userName;
                        long lastDate = lastSyncSharedPreferences.getLong(key, 0);//获取上次成功同步某账号信息的时间
                        long currMillis = System.currentTimeMillis();
                        if (currMillis - lastDate < 1000 * 60 * 5 && lastDate > 0)//5分钟内同步过消息，直接跳过
                            continue;

                        lastSyncSharedPreferences.edit().putLong(key, currMillis).apply();//保存当前时间

                        int unSeenCount = 0;
                        List<MailReceiver> emailList;
                        LogPrint.debug("EmailUtil", "start checkUnseenEMail");
                        emailList = new ArrayList<MailReceiver>();
                        Store store = ConnUtil.login(account.userName, account.passWord);
                        try {
                            emailList = EMailService.checkUnseenEMail(store, account.userName);
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                        List<EmailMessageModel> uidList = EmailUtil.getAllUnseenEmailByAccount(account.userName);

                        for (int i = 0; i < emailList.size(); i++) {
                            MailReceiver reciveMail = emailList.get(i);
                            boolean has = false;
                            for (int j = 0; j < uidList.size(); j++) {
                                EmailMessageModel emailModel = uidList.get(j);
                                if (reciveMail.getUID() == emailModel.getUID()) {
                                    //数据库存储msgnumber与现在邮箱msgnumber不一并。更改msgnumber
                                    if (reciveMail.msgNumber != emailModel.getMsgNumber()) {
                                        emailModel.setMsgNumber(reciveMail.msgNumber);
                                        emailModel.save();
                                    }
                                    has = true;
                                    break;
                                }
                            }
                            if (!has) {
                                unSeenList.add(reciveMail);
                                unSeenCount++;
                            }
                        }
                        LogPrint.debug("EmailUtil", account.userName + " unSeenCount:" + unSeenCount);
                    }
                } catch (Exception e) {
                    LogPrint.debug("EmailUtil", "checkUnseenEMail catch exception");
                    e.printStackTrace();
                } finally {
                    isCheckingUnseenEmail = false;
                }
            }
        }).start();
    }

    public static String getFolderName(String mailAccount,String keyword) {
        if(mailAccount == null)
            return "INBOX";

        mailAccount = mailAccount.toLowerCase();

        if(keyword.equals("未读件") || keyword.equals("未读邮件") || keyword.equals("标星邮件") || keyword.equals("收件箱"))
            return "INBOX";
        else if(keyword.equals("已发送")){
            if(mailAccount.contains("@qq.com"))
                return "Sent Messages";
            else if (mailAccount.contains("@vendor.example"))
                return "已发送邮件";
            else if (mailAccount.contains("@client-two.example"))
                return "已发送邮件";
            else if (mailAccount.contains("@163.com"))
                return "已发送邮件";
            else if (mailAccount.contains("@client-one.example"))
                return "已发送邮件";
            else if (mailAccount.contains("@client-three.example"))
                return "Sent";
            else if(mailAccount.contains("yx\\"))
                return "已发送邮件";
            else
                return "已发送";
        }else if(keyword.equals("草稿箱")){
            if(mailAccount.contains("@qq.com"))
                return "Drafts";//草稿箱
            else if(mailAccount.contains("@vendor.example") || mailAccount.contains("@client-one.example"))
                return "草稿";
            else if(mailAccount.contains("@client-two.example"))
                return "草稿";
            else if(mailAccount.contains("@client-three.example"))
                return "Drafts";//草稿箱
            else if(mailAccount.contains("yx\\"))
                return "草稿";
            else
                return "草稿箱";
        }else if(keyword.equals("已删除")){
            if(mailAccount.contains("@qq.com"))
                return "Deleted Messages";//删除
            else if(mailAccount.contains("@vendor.example"))
                return "已删除邮件";
            else if(mailAccount.contains("@client-two.example"))
                return "已删除邮件";
            else if (mailAccount.contains("@client-one.example"))
                return "已删除邮件";
            else if(mailAccount.contains("@client-three.example"))
                return "Trash";//删除
            else if(mailAccount.contains("yx\\"))
                return "已删除邮件";
            else
                return "已删除";
        }
        return keyword;
    }

    public static boolean emailIsExit(long uid,String mailBox){
        List<EmailMessageModel> emils =  getEmailByUID(uid,mailBox);
        if(emils.size()>0){
            return true;
        }
        return false;
    }
}
