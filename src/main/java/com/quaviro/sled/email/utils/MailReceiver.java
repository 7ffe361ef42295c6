package com.quaviro.sled.email.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An unread mail seen on the server while checking for new mail: its UID, message number in the
 * folder, and received time as "yyyy-MM-dd HH:mm:ss".
 */
public class MailReceiver {
    public long UID;
    public int msgNumber;
    public String receivedDate;
    public String subject;
    public String from;

    public MailReceiver() {
    }

    public MailReceiver(long uid, int msgNumber, Date received, String subject, String from) {
        this.UID = uid;
        this.msgNumber = msgNumber;
        this.receivedDate = received == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(received);
        this.subject = subject;
        this.from = from;
    }

    public long getUID() {
        return UID;
    }
}
