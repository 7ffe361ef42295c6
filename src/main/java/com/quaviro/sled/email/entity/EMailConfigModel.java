package com.quaviro.sled.email.entity;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.quaviro.sled.model.EmailServerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Server settings of one mail domain (e.g. the enterprise's): domain, sending (SMTP) and
 * receiving (IMAP) host and port. The list comes from the settings saved on this device.
 */
public class EMailConfigModel {
    protected String domain;
    protected String sendHost;
    protected Integer sendPort;
    protected String receiveHost;
    protected Integer receviePort;

    public static EMailConfigModel from(EmailServerConfig config) {
        EMailConfigModel model = new EMailConfigModel();
        model.domain = config.getEmailName();
        model.sendHost = config.getSendHost();
        model.sendPort = parsePort(config.getSendPort());
        model.receiveHost = config.getReceiveHost();
        model.receviePort = parsePort(config.getReceivePort());
        return model;
    }

    protected static Integer parsePort(String port) {
        if (TextUtils.isEmpty(port)) return null;
        try {
            return Integer.valueOf(port.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The mail domains configured on this device (empty when none).
     */
    public static List<EMailConfigModel> getEMailConfigList() {
        List<EMailConfigModel> result = new ArrayList<EMailConfigModel>();
        try {
            List<EmailServerConfig> list = new Select().from(EmailServerConfig.class).where("isEnabled=?", 1).execute();
            if (list != null) {
                for (EmailServerConfig config : list) {
                    if (!TextUtils.isEmpty(config.getReceiveHost()) || !TextUtils.isEmpty(config.getSendHost()))
                        result.add(from(config));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The domain part used for an address, e.g. "example.com" for host "imap.example.com".
     */
    public String getDomain() {
        if (!TextUtils.isEmpty(domain) && domain.contains(".")) {
            return domain.startsWith("@") ? domain.substring(1) : domain;
        }
        String host = !TextUtils.isEmpty(receiveHost) ? receiveHost : sendHost;
        if (host == null) return null;
        int dot = host.indexOf('.');
        return dot >= 0 && host.indexOf('.', dot + 1) > 0 ? host.substring(dot + 1) : host;
    }

    public String getSendHost() {
        return sendHost;
    }

    public Integer getSendPort() {
        return sendPort;
    }

    public String getReceiveHost() {
        return receiveHost;
    }

    public Integer getReceviePort() {
        return receviePort;
    }
}
