/*
 * Email contract covering unread counts, opening the mail screens, composing with prefilled
 * recipients, and stopping the mail and link services.
 */
package com.quaviro.sled.module;

import android.content.Context;

import com.quaviro.sled.model.EmailCcModel;
import com.quaviro.sled.model.EmailToModel;

import java.util.ArrayList;

public interface IEMailApi {
    int getUnreadMessageCount();
    void startEMail(Context context);
    void startEMail(Context context, String uid);
    void startGzEMail(Context context);
    void sendEMail(Context context);
    void startEMailSendActivity(Context context
            , String subject
            , String body
            , ArrayList<EmailToModel> toList
            , ArrayList<EmailCcModel> ccList);
    void stopEmailService();
    void checkAndTryNoticeNewEmail(Context context);
    void stopLinkService(Context context);
    /**
     * One overload returns the unseen count as an int, and the other takes a Context and returns
     * nothing.
     */
    int checkUnseenEMail();
    void checkUnseenEMail(Context context);
}
