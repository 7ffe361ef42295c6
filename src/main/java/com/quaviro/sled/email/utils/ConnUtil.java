/*
 * Resolves IMAP and SMTP hosts and the IMAP port for a mail user, opens a JavaMail IMAP store, and
 * checks whether any network is connected. The host and port lookups first read the saved
 * EmailServerConfig. When none is saved and LoginEnvironment holds no store, they fetch the
 * enterprise server config over HTTP and save it as enabled. Failing that, they pick fixed hosts
 * by substrings of the address. The synchronized login(user, password) resolves host and port this
 * way, connects, and keeps the result in a static store that getStore and setStore share.
 */
package com.quaviro.sled.email.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.newcode.http.EmailHttpServiceApi;
import com.quaviro.sled.model.EmailServerConfig;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.LogPrint;
import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Store;

/**
 * 网络链接工具
 */
public class ConnUtil
{
    private static final String TAG = "ConnUtil";
    /**
     * Last store set by login(user, password) or setStore, shared by every caller of this class.
     */
    private static Store store = null;
    /**
     * Set only for the span of the synchronized login(user, password) call.
     */
    private static boolean isLogining = false;
    /**
     * 使用指定的用户、密码登陆邮件服务器
     *
     * @param user
     * @param password
     * @throws Exception
     */
    public static synchronized Store login(String user, String password) throws Exception
    {
        try
        {

            isLogining = true;
            // getIMAPHost may fetch and save server config over HTTP before the port is read; the
            // shared store is replaced only after connect succeeds, since a throw skips the
            // assignment.
            store = login(ConnUtil.getIMAPHost(user), ConnUtil.getIMAPPort(), user, password);
            return store;
        } catch (Exception e)
        {

            // Rethrows the original exception unchanged; the finally block still clears the flag
            // and logs.
            throw e;
        } finally
        {
            isLogining = false;
            LogPrint.debug("Session.connect","end "+ DateUtil.dateToString(new Date()));
        }

    }


    /**
     * 使用指定的服务器、端口、用户、密码登陆邮件服务器
     *
     * @param host     服务器
     * @param port     端口
     * @param user     用户
     * @param password 密码
     * @throws Exception
     */


    public static Store login(String host, String port, String user, String password) throws Exception
    {
        // A host starting with pop3, in any case, is refused before any connection: a toast is
        // posted to the current activity's UI thread and a bare Exception is thrown. The host must
        // not be null.
        if(host.toLowerCase().startsWith("pop3"))
        {
            CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CMBaseActivity.currentActivity, "暂时不支持pop3协议，请与邮件服务提供商联系！", Toast.LENGTH_SHORT).show();
                }
            });
            throw new Exception();
        }
        Store store = null;

        Properties props = new Properties();
        //mail.store.protocol：指定获取邮件时采用的协议为imap
        props.setProperty("mail.store.protocol", "imap");
        props.setProperty("mail.imap.host", host);
        props.setProperty("mail.imap.port", port);
        // Only port 143 is treated as plain IMAP; any other port, including the 993 default from
        // getIMAPPort, gets the SSL settings below.
        if(!"143".equals(port)) {
            MailSSLSocketFactory sf = null;
            try {
                sf = new MailSSLSocketFactory();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            sf.setTrustAllHosts(false);
            props.put("mail.imap.ssl.socketFactory", sf);
            props.put("mail.imap.ssl.enable", "true");//指定服务端是否启用ssl，若启用，则必须添加以下设置：mail.imap.ssl.socketFactory、mail.imap.socketFactory.fallback,此处非必须
            props.setProperty("mail.imap.socketFactory.fallback", "false");
            props.setProperty("mail.imap.auth.login.disable", "true");
            props.setProperty("mail.imap.starttls.enable", "true");
            props.setProperty("mail.imap.socketFactory.port", port);//此处为设置安全连接端口，最好与mail.imap.port节点的值保持一致
        }

        // getInstance builds a new Session from these properties on every call, so each login gets
        // its own settings.
        Session session = Session.getInstance(props);
        store = session.getStore("imap");
        LogPrint.debug("Session.connect","start "+ DateUtil.dateToString(new Date()));
        //输入用户名、密码
        store.connect(user, password);
        LogPrint.debug("Session.connect","end "+ DateUtil.dateToString(new Date()));
        return store;

    }

    public static String getIMAPHost(String user) {
        // Passing true lets saved or fetched server config win over the built-in host list.
        return getIMAPHost(true, user);
    }

    public static String getIMAPHost(boolean userServiceConfig, String user) {
        EmailServerConfig config = EmailServerConfig.getConfig();
        // The HTTP fetch runs only when it is allowed, no config is saved and LoginEnvironment has
        // no store; a failed fetch is logged and the lookup goes on with config still null.
        if(userServiceConfig && config == null && LoginEnvironment.getInstance().store == null) {
            try {
                config = EmailHttpServiceApi.getEnterpriseEmailServer();
                if(config != null) {
                    EmailServerConfig.clean();

                    // The fetched config is marked enabled and saved after
                    // EmailServerConfig.clean() runs.
                    config.isEnabled = true;
                    config.save();
                }
            } catch (Exception e) {
                LogPrint.debug("ConnUti","获取邮件服务器配置信息异常1");
                e.printStackTrace();
            }
        }
        // A non-empty receiveHost wins over every address pattern, but only when userServiceConfig
        // is true.
        if(userServiceConfig && config != null && !TextUtils.isEmpty(config.receiveHost)) {
            return config.receiveHost;
        }
        if(config == null) {
            // A new config lets the last branch read receiveHost without a null check.
            config = new EmailServerConfig();
        }
        if (user.contains("@customer-a.example")) {
            return "mail.customer-a.example";
        }
        else if (user.contains("@gz") && !user.contains("@customer-b.example"))
        {
            return "imap.gz.chinamobile.com";
        }
        else if (user.contains("@139"))
        {
            return "imap.139.com";
        }
        else if (user.toLowerCase().contains("@qq"))
        {
            return "imap.qq.com";
        }
        else if (user.contains("@163"))
        {
            return "imap.163.com";
        }
        else if (user.contains("@vendor.example") || user.contains("@customer-b.example"))
        {
            return "mail1.vendor.example";
        }
        else if (user.contains("@sina.com"))
        {
            return "imap.sina.com";
        }
        else if (user.contains("@gmail.com"))
        {
            return "imap.gmail.com";
        }else if (user.contains("@263"))
        {
            return "imap.263.net";
        }else {
            // An unmatched address falls back to the config's receiveHost, which may be empty or
            // null.
            return config.receiveHost;
        }
    }

    public static String getIMAPPort() {
        EmailServerConfig config = EmailServerConfig.getConfig();
        // Same fetch-and-save step as in getIMAPHost, but here it has no flag to turn it off.
        if (config == null && LoginEnvironment.getInstance().store == null) {
            try {
                config = EmailHttpServiceApi.getEnterpriseEmailServer();
                if(config != null){
                    EmailServerConfig.clean();

                    config.isEnabled = true;
                    config.save();
                }
            } catch (Exception e) {
                LogPrint.debug("ConnUti","获取邮件服务器配置信息异常1");
                e.printStackTrace();
            }
        }
        if (config != null && !TextUtils.isEmpty(config.receivePort)) {
            return config.receivePort;
        }

        // 993 is the standard IMAPS port, and login enables SSL for it.
        return "993";
    }

    public static String getSMTPHost(String user)
    {
        // Passing true allows the HTTP fetch when no config is saved.
        return getSMTPHost(true, user);
    }

    public static String getSMTPHost(boolean userServiceConfig, String user) {
        EmailServerConfig config = EmailServerConfig.getConfig();
        if (userServiceConfig && config == null && LoginEnvironment.getInstance().store == null) {
            try {
                config = EmailHttpServiceApi.getEnterpriseEmailServer();
                if(config != null){
                    EmailServerConfig.clean();

                    config.isEnabled = true;
                    config.save();
                }
            } catch (Exception e) {
                LogPrint.debug("ConnUti","获取邮件服务器配置信息异常1");
                e.printStackTrace();
            }
        }
        if(config != null) {
            // Unlike the IMAP lookup, a non-empty saved sendHost is returned even when
            // userServiceConfig is false, because only the fetch depends on the flag.
            if (!TextUtils.isEmpty(config.sendHost)) {
                return config.sendHost;
            }
            String eName = null;
            if (!TextUtils.isEmpty(config.emailName) && config.emailName.contains(".")) {
                try {
                    // Takes the text after the first dot; for example "mail.corp.example" gives
                    // "corp.example".
                    eName = config.emailName.substring(config.emailName.indexOf(".") + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(!TextUtils.isEmpty(eName) && user.contains(eName) && !TextUtils.isEmpty(config.sendHost)) {
                    return config.sendHost;
                }
            }
        }
        // Same pattern order as getIMAPHost, though the gz branch maps to a different SMTP host.
        if (user.contains("@customer-a.example")) {
            return "mail.customer-a.example";
        }
        else if (user.contains("@gz") && !user.contains("@customer-b.example"))
        {
            return "smtp.chinamobile.com";
        }
        else if (user.contains("@139"))
        {
            return "smtp.139.com";
        }
        else if (user.toLowerCase().contains("@qq"))
        {
            return "smtp.qq.com";
        }
        else if (user.contains("@163"))
        {
            return "smtp.163.com";
        }
        else if (user.contains("@vendor.example") || user.contains("@customer-b.example"))
        {
            return "mail1.vendor.example";
        }
        else if (user.contains("@sina.com"))
        {
            return "smtp.sina.com";
        }
        else if (user.contains("@gmail.com"))
        {
            return "smtp.gmail.com";
        }else if (user.contains("@263"))
        {
            return "smtp.263.net";
        }
        // Returns an empty string, not null, when no pattern matches.
        return "";
    }

    /**
     * 网络检测
     *
     * @return boolean
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager is reported as no network.
        if (connectivityManager == null)
        {
            return false;
        }
        else
        {
            // 获取NetworkInfo对象
            NetworkInfo[] networkInfo = null;
            // Any network in the CONNECTED state counts, not only the active one; a null or empty
            // array gives false.
            networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null && networkInfo.length > 0)
            {
                for (int i = 0; i < networkInfo.length; i++)
                {
                    // 判断当前网络状态是否为连接状态
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static Store getStore() {
        return store;
    }

    public static void setStore(Store store) {
        // Replaces the store that login(user, password) last saved.
        ConnUtil.store = store;
    }
}
