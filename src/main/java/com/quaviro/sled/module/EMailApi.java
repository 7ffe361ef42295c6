/*
 * Opens the e-mail screens and controls the background new-mail service. Each screen starts
 * through start(), which adds FLAG_ACTIVITY_NEW_TASK when the caller is not an Activity. The
 * detail screen gets its mail through static fields of EmailDatailActivity, not intent extras. The
 * compose screen gets its fields as extras, with recipient lists flattened by join(). Unread
 * counts come from LoginEnvironment, and the new-mail service starts only when MailHelper reports
 * a signed-in mailbox.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.email.activity.EditEmailActivity;
import com.quaviro.sled.email.activity.EmailDatailActivity;
import com.quaviro.sled.email.activity.MainActivity;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.newcode.utils.MailHelper;
import com.quaviro.sled.email.service.LinkEmailService;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.model.EMailAddressModel;
import com.quaviro.sled.model.EmailCcModel;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.model.EmailToModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The e-mail module's API: opens the mailbox, a mail or the compose screen, and runs the
 * background new-mail check (LinkEmailService).
 */
public class EMailApi implements IEMailApi {
    @Override
    public int getUnreadMessageCount() {
        return LoginEnvironment.getInstance().getEmailUnReadCount();
    }

    @Override
    public void startEMail(Context context) {
        start(context, new Intent(context, MainActivity.class));
    }

    /**
     * Opens the stored mail of that UID when the mailbox is signed in, else the mailbox.
     */
    @Override
    public void startEMail(Context context, String uid) {
        List<EmailMessageModel> mails = null;
        try {
            // Long.parseLong throws NumberFormatException for a null or non-numeric uid. The
            // exception is caught, mails stays null, and the mailbox opens instead.
            mails = MailHelper.isLogin() ? EmailUtil.getEmailByUID(Long.parseLong(uid)) : null;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (mails == null || mails.isEmpty()) {
            startEMail(context);
            return;
        }
        // The detail screen takes its mail from these static fields, so they must be set before
        // the start. Only the first mail found for the UID is shown.
        EmailDatailActivity.email = mails.get(0);
        EmailDatailActivity.dataSrcPosition = 0;
        start(context, new Intent(context, EmailDatailActivity.class));
    }

    @Override
    public void startGzEMail(Context context) {
        startEMail(context);
    }

    @Override
    public void sendEMail(Context context) {
        startEMailSendActivity(context, null, null, null, null);
    }

    @Override
    public void startEMailSendActivity(Context context, String subject, String body, ArrayList<EmailToModel> toList, ArrayList<EmailCcModel> ccList) {
        Intent intent = new Intent(context, EditEmailActivity.class);
        intent.putExtra("typeFlag", EditEmailActivity.TYPE_NEW);
        intent.putExtra("subject", subject);
        intent.putExtra("body", body);
        intent.putExtra("to", join(toList));
        intent.putExtra("cc", join(ccList));
        start(context, intent);
    }

    /**
     * Joins addresses with ';' and skips null models and null addresses. For example, [a@x, null,
     * b@y] gives "a@x;b@y". A null or empty list gives "", so the to and cc extras are never null.
     */
    protected static String join(List<? extends EMailAddressModel> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (EMailAddressModel model : list) {
                if (model == null || model.getAddress() == null) continue;
                if (sb.length() > 0) sb.append(";");
                sb.append(model.getAddress());
            }
        }
        return sb.toString();
    }

    protected static void start(Context context, Intent intent) {
        // Starting an activity from an application or service context without
        // FLAG_ACTIVITY_NEW_TASK throws, so non-Activity contexts get the flag.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void stopEmailService() {
        LinkEmailService.stopService(com.quaviro.sled.BaseApplication.Instance);
    }

    @Override
    public void checkAndTryNoticeNewEmail(Context context) {
        if (MailHelper.isLogin()) LinkEmailService.startService(context);
    }

    @Override
    public void stopLinkService(Context context) {
        LinkEmailService.stopService(context);
    }

    @Override
    public int checkUnseenEMail() {
        // Returns the stored count only; no mail is fetched.
        return getUnreadMessageCount();
    }

    @Override
    public void checkUnseenEMail(Context context) {
        EmailUtil.checkUnseenEMail(context);
    }
}
