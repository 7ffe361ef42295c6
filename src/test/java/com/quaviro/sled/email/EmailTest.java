/*
 * Runs the mailbox end to end against the GreenMail server reached through MailRoutes. Tests log
 * the app user in, point the app's server setting at MailRoutes' host and ports, open the mailbox
 * through the StartEmail action and sign in (openMailbox). They then drive screens by clicks and
 * check the app's views and database against the server's folders. Mail work runs on background
 * threads that post to the main looper, so waits go through waitUntil, which alternates looper
 * time with real sleep. Setup and teardown wait out leftover mail threads, found by stack trace,
 * and reset the shared server and LoginEnvironment.
 */
package com.quaviro.sled.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.quaviro.sled.AppGlobal;

import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.email.activity.EmailAccountSettingActivity;
import com.quaviro.sled.email.activity.AttachmentmanagerActivity;
import com.quaviro.sled.email.activity.EditEmailActivity;
import com.quaviro.sled.email.activity.EmailContactActivity;
import com.quaviro.sled.email.activity.EmailContactMulitSelectedActivity;
import com.quaviro.sled.email.activity.EmailDatailActivity;
import com.quaviro.sled.email.activity.EmailFolderSelectedActivity;
import com.quaviro.sled.email.activity.EmailServerConfigActivity;
import com.quaviro.sled.email.activity.MainActivity;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.fragment.EmailListFragment;
import com.quaviro.sled.email.newcode.utils.CheckNewEmailHelper;
import com.quaviro.sled.email.service.EMailService;
import com.quaviro.sled.email.service.LinkEmailService;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.EmailAccount;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.view.LabelInputView;
import com.quaviro.sled.view.SearchBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.internet.InternetAddress;

import standin.server.MailRoutes;

/**
 * The mailbox, from the app's main screen: the mail server is set in the app's own server setting, the StartEmail
 * action opens the mailbox, which asks for the mail login, then lists, reads and sends mail over IMAP and SMTP of
 * the stand-in mail server.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {
    /** The mailbox of the app's user: same address and password. */
    static String me() throws Exception {
        // The address MailRoutes gives TestApp.USER; openMailbox signs in with it and
        // TestApp.PASSWORD.
        return MailRoutes.emailOf(TestApp.USER);
    }

    @Before
    public void signedOutOfMail() throws Exception {
        // a mail thread that outlived the last test posts its answer while that test's user is still logged in
        for (int i = 0; i < 1200 && mailThreadsRunning(); i++)
            Thread.sleep(50);
        // Runs whatever those threads posted now, before the reset below, so it lands in the old
        // state and not the new test's.
        shadowOf(Looper.getMainLooper()).idle();
        TestApp.server();
        // The server is then reset and LoginEnvironment loses its store, user and password, so
        // openMailbox always starts from a signed-out mailbox.
        MailRoutes.reset();
        LoginEnvironment.getInstance().setStore(null);
        LoginEnvironment.getInstance().setcurrentLoginUser(null);
        LoginEnvironment.getInstance().setcurrentLoginPassword(null);
    }

    /**
     * The mailbox's worker threads (all but the new-mail listener) finish before the next test's app starts, and so
     * do the ones their answers start on the main thread (none for a second); then the test's screens are closed.
     */
    @After
    public void settle() throws Exception {
        // at least 10 s of the main looper's clock: the mailbox's delayed posts start more mail work
        for (int i = 0, quiet = 0; i < 400 && (quiet < 10 || i < 200); i++) {
            // Runs at least 200 rounds (10 s of looper time) and at most 400. After round 200 it
            // stops as soon as 10 rounds in a row found no mail thread and an idle main looper;
            // any activity sets quiet back to 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            quiet = mailThreadsRunning() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
        }
        // a mailbox left open is laid out again in the next test, whose login its list's load-more then meets
        TestApp.destroyAll();
    }

    /**
     * True if a thread other than the caller has the mail package anywhere in its stack. A stack
     * that mentions LinkEmailService, the new-mail listener, never counts, even if other frames
     * are mail code.
     */
    static boolean mailThreadsRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String trace = Arrays.toString(thread.getValue());
            if (thread.getKey() != Thread.currentThread() && trace.contains("com.quaviro.sled.email.") && !trace.contains("LinkEmailService"))
                return true;
        }
        return false;
    }

    @Test
    public void signInThroughServerSettingListsInbox() throws Exception {
        // true makes the login try a wrong password first; the inbox must still load after the
        // retry, with 欢迎使用邮箱 as the first mail.
        MainActivity mailbox = openMailbox(true);
        List<EmailMessageModel> mails = shownMails(mailbox);
        assertEquals("欢迎使用邮箱", mails.get(0).getSubject());
    }

    @Test
    public void loginTakesTheServerSettingSavedLast() throws Exception {
        Activity main = TestApp.login();
        // Saves two server settings in turn, an old host and then MailRoutes.host(); the login
        // screen must prefill the one saved last.
        for (String host : new String[]{"mail.old.example", MailRoutes.host()}) {
            EmailServerConfigActivity config = Robolectric.buildActivity(EmailServerConfigActivity.class).setup().get();
            EditText imap = config.findViewById(R.id.imap_address);
            // The IMAP field's tag is awaited before typing; the screen sets it once its mail
            // domain is loaded.
            waitUntil("the mail domain", () -> imap.getTag() != null);
            imap.setText(host);
            ((EditText) config.findViewById(R.id.smtp_address)).setText(host);
            config.findViewById(R.id.postactionview).performClick();
            config.finish();
        }
        ActionInvokerManager.invoke(main, "StartEmail", "", null, null);
        // The first screen started is the mailbox, which opens the login from a thread of its own,
        // so the login is awaited by class.
        TestApp.start(next());
        Activity login = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 20));
        ((LabelInputView) login.findViewById(R.id.liv_mail_account_login_email)).setText(me());
        // Both the receive and the send address fields show the host saved last.
        assertEquals(MailRoutes.host(), ((LabelInputView) login.findViewById(R.id.liv_consignee_address_pwd_login_email)).getText());
        assertEquals(MailRoutes.host(), ((LabelInputView) login.findViewById(R.id.liv_sends_address_pwd_login_email)).getText());
    }

    @Test
    public void readMailWithAttachmentMarksItSeenThenMoveIt() throws Exception {
        MainActivity mailbox = openMailbox();
        // openFirstMail clicks the first mail row and returns the detail screen it started.
        EmailDatailActivity detail = openFirstMail(mailbox);
        assertEquals("欢迎使用邮箱", ((TextView) detail.findViewById(R.id.tb_title)).getText().toString());
        ViewGroup attachments = detail.findViewById(R.id.lv_mail_datailattachment);
        assertEquals(1, attachments.getChildCount());
        assertTrue(texts(attachments).contains("readme.txt"));
        // Opening the mail sets its SEEN flag on the server, read through GreenMail's own store.
        waitUntil("the mail marked seen on the server", () -> serverMails(me(), "INBOX")[0].getFlags().contains(Flags.Flag.SEEN));

        attachments.getChildAt(0).performClick();
        // The attachment is saved as Email/Attachment/ plus the model's save name under the app's
        // sdcard directory; tapping its row downloads it there.
        File saved = new File(AppGlobal.sdcardDir + "Email/Attachment/" + EmailDatailActivity.email.getAttachmentModels().get(0).getSaveFileName());
        waitUntil("the attachment saved", () -> saved.exists() && "附件内容".equals(new String(Files.readAllBytes(saved.toPath()), "UTF-8")));
        mailbox.findViewById(R.id.attachment_manager).performClick();
        Activity manager = TestApp.start(TestApp.waitFor(AttachmentmanagerActivity.class, 20));
        // The attachment manager lists saved files, and its first row's text starts with the saved
        // file's name.
        assertTrue(firstList(manager.getWindow().getDecorView()).getAdapter().getItem(0).toString().startsWith(saved.getName()));

        // moved to a folder chosen in the detail's menu
        detail.findViewById(R.id.tb_more).performClick();
        // The more menu's dialog offers 移动; the next dialog lists the folders, and 草稿箱 is picked.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "移动");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "草稿箱");
        // copied, then expunged from the inbox
        waitUntil("the mail moved to the drafts", () -> serverMails(me(), "草稿箱").length == 1 && serverMails(me(), "INBOX").length == 0);
        waitUntil("the move told", () -> "邮件移动成功！".equals(ShadowToast.getTextOfLatestToast()));
        // the same mail again: no longer in its folder on the server
        detail.findViewById(R.id.tb_more).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "移动");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "已发送");
        // The detail still holds the moved mail, whose UID no longer exists in the inbox. The
        // second move must fail with this toast and put nothing into 已发送.
        waitUntil("the failure told", () -> "服务器上不存在该邮件，移动失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, serverMails(me(), "已发送").length);
    }

    @Test
    public void nextAndPreviousMailShowOnlyTheirOwnBodyAndAttachments() throws Exception {
        // A second mail with a plain text body and a week.txt attachment, delivered straight into
        // the user's GreenMail inbox; the checks below expect it listed first.
        javax.mail.internet.MimeMessage plain = new javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(new java.util.Properties()));
        plain.setFrom(new InternetAddress(MailRoutes.emailOf("carol")));
        plain.setRecipients(javax.mail.Message.RecipientType.TO, me());
        plain.setSubject("周报", "UTF-8");
        javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart(), file = new javax.mail.internet.MimeBodyPart();
        text.setText("本周无事", "UTF-8");
        file.setText("周报内容", "UTF-8");
        file.setFileName("week.txt");
        plain.setContent(new javax.mail.internet.MimeMultipart(text, file));
        MailRoutes.mail.getUserManager().getUserByEmail(me()).deliver(plain);
        MainActivity mailbox = openMailbox();
        waitUntil("both mails", () -> shownMails(mailbox).size() == 2);
        EmailDatailActivity detail = openFirstMail(mailbox);
        assertEquals("周报", ((TextView) detail.findViewById(R.id.tb_title)).getText().toString());
        ViewGroup attachments = detail.findViewById(R.id.lv_mail_datailattachment);
        // down_view goes to the next mail, the welcome mail, and up_view back; each time the list
        // must hold only that mail's one attachment, never both.
        detail.findViewById(R.id.down_view).performClick();
        assertEquals(1, attachments.getChildCount());
        assertTrue(texts(attachments).contains("readme.txt"));
        detail.findViewById(R.id.up_view).performClick();
        assertEquals(1, attachments.getChildCount());
        assertTrue(texts(attachments).contains("week.txt"));
        // A plain-text body shows in the TextView, and the WebView stays hidden.
        TextView body = detail.findViewById(R.id.tb_connet);
        assertEquals("本周无事", body.getText().toString());
        assertTrue(body.isShown());
        assertFalse(detail.findViewById(R.id.webview_mailcontent).isShown());
    }

    @Test
    public void tappedLocalImageOpensFromTheWebViewsScriptThread() throws Exception {
        EmailDatailActivity detail = openFirstMail(openMailbox());
        // The bridge object the WebView registered under imagelistner; its openImage is called
        // here from a plain thread, off the main thread.
        EmailDatailActivity.JavascriptInterface bridge = (EmailDatailActivity.JavascriptInterface)
                shadowOf((android.webkit.WebView) detail.findViewById(R.id.webview_mailcontent)).getJavascriptInterface("imagelistner");
        File image = File.createTempFile("mail", ".png");
        // Calls openImage with a file URL of a real temporary PNG.
        Thread script = new Thread(() -> bridge.openImage("file://" + image.getPath()));
        script.setUncaughtExceptionHandler((thread, e) -> e.printStackTrace()); // not the app's crash handler, which ends the run
        script.start();
        // Waits up to 10 s for the call, then runs what it posted; the image dialog must be the
        // latest dialog shown.
        script.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.quaviro.sled.email.view.ShowImgDialog);
    }

    @Test
    public void attachmentBrokenOffWhileDownloadingIsNotKept() throws Exception {
        EmailDatailActivity detail = openFirstMail(openMailbox());
        File saved = new File(AppGlobal.sdcardDir + "Email/Attachment/" + EmailDatailActivity.email.getAttachmentModels().get(0).getSaveFileName());
        // Deletes any copy an earlier run saved, so the check at the end sees only this download.
        saved.delete();
        // Yields the UTF-8 bytes of 附件, then throws on the next read, as a reset connection would
        // mid-download.
        java.io.InputStream broken = new java.io.SequenceInputStream(new java.io.ByteArrayInputStream("附件".getBytes("UTF-8")), new java.io.InputStream() {
            @Override
            public int read() throws java.io.IOException {
                throw new java.io.IOException("connection reset");
            }
        });
        // The list holds one stream list per attachment; the first attachment's streams are
        // replaced by the broken one.
        EmailDatailActivity.email.getAttachmentsInputStreamsList().clear();
        EmailDatailActivity.email.getAttachmentsInputStreamsList().add(new ArrayList<java.io.InputStream>(Arrays.asList(broken)));
        ((ViewGroup) detail.findViewById(R.id.lv_mail_datailattachment)).getChildAt(0).performClick();
        // A broken download shows 无法打开文件 and must leave no partial file behind.
        waitUntil("the failure told", () -> "无法打开文件".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(saved.exists());
    }

    @Test
    public void configBuiltForAnAddressWithoutServerConfigSendsOverSmtpPort() throws Exception {
        // Only the login screen is needed here; the mailbox behind it is not signed in.
        Activity main = TestApp.login();
        ActionInvokerManager.invoke(main, "StartEmail", "", null, null);
        TestApp.start(next());
        Activity login = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 20));
        // The HTTP service is a static field. It is swapped for a lambda whose answer carries only
        // "s":1 and no config, and restored in finally so later tests get the real one.
        com.quaviro.sled.email.newcode.http.EmailHttpService.IEmailHttpService served = com.quaviro.sled.email.newcode.http.EmailHttpService.Instance;
        // the server answers with no config
        com.quaviro.sled.httpclient.DataResult<com.google.gson.JsonObject> none = new com.quaviro.sled.httpclient.DataResult<com.google.gson.JsonObject>("{\"s\":1}");
        com.quaviro.sled.email.newcode.http.EmailHttpService.Instance = () -> io.reactivex.Observable.just(none);
        try {
            ((LabelInputView) login.findViewById(R.id.liv_mail_account_login_email)).setText("someone@qq.com");
            LabelInputView receivePort = login.findViewById(R.id.liv_receiving_port_pwd_login_email);
            receivePort.setText("");
            login.findViewById(R.id.login_email_get_service_config).performClick();
            waitUntil("the config built for the address", () -> "993".equals(receivePort.getText()));
            assertEquals("465", ((LabelInputView) login.findViewById(R.id.liv_send_port_pwd_login_email)).getText());
        } finally {
            com.quaviro.sled.email.newcode.http.EmailHttpService.Instance = served;
        }
    }

    @Test
    public void replyAndForwardSendOverSmtp() throws Exception {
        MainActivity mailbox = openMailbox();
        EmailDatailActivity detail = openFirstMail(mailbox);
        // TestApp.assertButtonsShow checks the reply, reply-all, forward and more buttons on the
        // detail screen.
        TestApp.assertButtonsShow(detail, R.id.img_reply, R.id.img_replyall, R.id.img_forward, R.id.img_more);
        detail.findViewById(R.id.img_reply).performClick();
        Activity edit = TestApp.start(next());
        EditText to = (EditText) findByHint(edit.getWindow().getDecorView(), "收件人");
        String sender = MailRoutes.emailOf("bob");
        // The reply's to field holds the sender's bare address.
        assertEquals(sender, to.getText().toString());
        click(edit.getWindow().getDecorView(), "发送");
        // Delivery is checked in the sender's own server inbox: the subject gets Re: and the From
        // address is the user's.
        waitUntil("the reply delivered", () -> serverMails(sender, "INBOX").length == 1);
        javax.mail.Message reply = serverMails(sender, "INBOX")[0];
        assertEquals("Re: 欢迎使用邮箱", reply.getSubject());
        assertEquals(me(), ((InternetAddress) reply.getFrom()[0]).getAddress());
        // A successful send finishes the compose screen.
        waitUntil("the compose screen closed", edit::isFinishing);

        // forwarded to another, with the attachment of the original
        detail.findViewById(R.id.tb_forward).performClick();
        // The forward must carry the original's attachment as the second MIME part, with its name
        // and UTF-8 content intact.
        Activity forward = TestApp.start(next());
        String other = MailRoutes.emailOf("carol");
        ((EditText) findByHint(forward.getWindow().getDecorView(), "收件人")).setText(other);
        click(forward.getWindow().getDecorView(), "发送");
        waitUntil("the forward delivered", () -> serverMails(other, "INBOX").length == 1);
        javax.mail.Message forwarded = serverMails(other, "INBOX")[0];
        assertEquals("Fw: 欢迎使用邮箱", forwarded.getSubject());
        javax.mail.internet.MimeMultipart parts = (javax.mail.internet.MimeMultipart) forwarded.getContent();
        assertEquals(2, parts.getCount());
        assertEquals("readme.txt", parts.getBodyPart(1).getFileName());
        // A Scanner delimited by \A, the start of input, reads the whole stream as one token.
        assertEquals("附件内容", new java.util.Scanner(parts.getBodyPart(1).getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void deleteFromDetailMovesMailToDeletedFolderThenDeletedForGood() throws Exception {
        MainActivity mailbox = openMailbox();
        EmailDatailActivity detail = openFirstMail(mailbox);
        detail.findViewById(R.id.tb_more).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
        // Deleting ends the detail screen with a result. Robolectric does not route it to the
        // mailbox, so it is handed over with receiveResult, after which the mail moves on the
        // server.
        Intent opened = shadowOf(mailbox).getNextStartedActivityForResult().intent;
        shadowOf(mailbox).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // copied, then expunged from the inbox
        waitUntil("the mail moved to the deleted folder", () -> serverMails(me(), "已删除").length == 1 && serverMails(me(), "INBOX").length == 0);
        waitUntil("the mail gone from the list", () -> shownMails(mailbox).isEmpty());

        // Switches the list to 已删除 through MainActivity's static side-menu callback.
        MainActivity.iMenuSelectedChange.sideMenuSelected(3, "已删除");
        waitUntil("the deleted folder listed", () -> shownMails(mailbox).size() == 1);
        assertEquals("已删除", shownMails(mailbox).get(0).getEmailBox());

        // in the deleted folder only deletion for good is offered
        ListView list = mailbox.findViewById(R.id.email_list);
        // Skips rows whose item is not a mail, up to the first mail row.
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof EmailMessageModel))
            position++;
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A long press in the deleted folder offers one choice only, 永久删除; picking it must remove
        // the mail from the server and from the list.
        assertEquals(1, choices.getAdapter().getCount());
        assertEquals("永久删除", choices.getAdapter().getItem(0));
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        waitUntil("the mail gone for good", () -> serverMails(me(), "已删除").length == 0 && serverMails(me(), "INBOX").length == 0 && shownMails(mailbox).isEmpty());
    }

    @Test
    public void folderPickerPutsCheckedFolderIntoDrawer() throws Exception {
        MainActivity mailbox = openMailbox();
        ListView drawer = mailbox.findViewById(R.id.email_lv_slidemenu);
        // Waits until the side drawer shows 收件箱.
        waitUntil("the drawer", () -> drawer.getAdapter() != null && texts(drawer, "收件箱"));
        TextView folders = new TextView(mailbox);
        // Any view serves as the clicked button; the call opens the folder picker for a result.
        mailbox.onMenuMoreButtonClick(folders);
        Intent opened = shadowOf(mailbox).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(EmailFolderSelectedActivity.class, opened).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        // The picker lists the server's five folders; the check box in the row showing 已发送 is
        // ticked.
        waitUntil("the server's folders", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        View sent = null;
        for (int i = 0; i < 5; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains("已发送"))
                sent = row.findViewById(R.id.folder_check);
        }
        sent.performClick();
        // Back ends the picker with the checked folders as its result, handed to the mailbox,
        // whose drawer must then show 已发送.
        picker.onBackPressed();
        shadowOf(mailbox).receiveResult(opened, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil("the folder in the drawer", () -> texts(drawer, "已发送"));
    }

    @Test
    public void moreMenuClearsCachedMail() throws Exception {
        MainActivity mailbox = openMailbox();
        String inbox = shownMails(mailbox).get(0).getEmailBox();
        // EmailMessageModel.getSize counts the stored mails of an account and folder.
        assertTrue(EmailMessageModel.getSize(me(), inbox) > 0);
        // Stored mail is cleared only once the first load has ended.
        waitUntil("the mailbox loaded", () -> !mailThreadsRunning()); // a load still storing mail would store it again
        mailbox.findViewById(R.id.email_setting_layout).performClick();
        Activity more = TestApp.start(next());
        // Clearing asks for confirmation; after 确定 the inbox's stored count must be 0.
        more.findViewById(R.id.email_setting_clearcache).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        waitUntil("the cache cleared", () -> "邮件已清理完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, EmailMessageModel.getSize(me(), inbox));
    }

    /** Whether a row of the list shows the text. */
    static boolean texts(ListView list, String text) {
        // Builds every row afresh from the adapter, so rows not yet laid out are checked too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).contains(text))
                return true;
        return false;
    }

    @Test
    public void accountSettingSignatureGoesIntoNewMail() throws Exception {
        MainActivity mailbox = openMailbox();
        // The account settings screen reads its account from a static field, so it is set before
        // the build.
        EmailAccountSettingActivity.account = EmailAccount.getLoginAccount();
        Activity setting = Robolectric.buildActivity(EmailAccountSettingActivity.class).setup().get();
        assertEquals(me(), ((EditText) setting.findViewById(R.id.edit_text_emailaccout)).getText().toString());
        ((EditText) setting.findViewById(R.id.edit_text_nickname)).setText("Alice");
        ((LabelInputView) setting.findViewById(R.id.edit_signed_input)).getInputView().setText("-- Alice, Quaviro");
        // Saving stores the nickname and signature; a new mail's body must then end with the
        // signature, and it is sent with the nickname as the From personal name.
        setting.findViewById(R.id.email_config_save).performClick();
        assertEquals("信息保存成功", ShadowToast.getTextOfLatestToast());

        // Opens a blank compose screen from the mailbox.
        ModuleApiManager.getEmailApi().sendEMail(mailbox);
        Activity edit = TestApp.start(next());
        assertTrue(((EditText) findByHint(edit.getWindow().getDecorView(), "正文")).getText().toString().endsWith("-- Alice, Quaviro"));
        // sent with the saved sender name
        String colleague = MailRoutes.emailOf("bob");
        ((EditText) findByHint(edit.getWindow().getDecorView(), "收件人")).setText(colleague);
        click(edit.getWindow().getDecorView(), "发送");
        waitUntil("the mail delivered", () -> serverMails(colleague, "INBOX").length == 1);
        assertEquals("Alice", ((InternetAddress) serverMails(colleague, "INBOX")[0].getFrom()[0]).getPersonal());
    }

    @Test
    public void addressBookListsTheDirectory() throws Exception {
        openMailbox();
        // The address book loads the directory; bob's address must appear among its texts.
        Activity book = Robolectric.buildActivity(EmailContactActivity.class).setup().get();
        String colleague = MailRoutes.emailOf("bob");
        waitUntil("the address book", () -> texts(book.getWindow().getDecorView()).toString().contains(colleague));
    }

    @Test
    public void newMailCheckRecordsUnseenMail() throws Exception {
        openMailbox();
        // An unseen mail for the user, then the new-mail service started with its check flag.
        MailRoutes.deliver(new JSONObject().put("from", "bob").put("to", TestApp.USER).put("subject", "新邮件"));
        SharedPreferences seen = RuntimeEnvironment.getApplication().getSharedPreferences(CheckNewEmailHelper.SP_NAME, 0);
        org.robolectric.android.controller.ServiceController<LinkEmailService> service = Robolectric.buildService(LinkEmailService.class,
                new Intent().putExtra(LinkEmailService.EMAIL_SERVICE_FLAG, LinkEmailService.CHECK_NEW_EMAIL_FLAG)).create().startCommand(0, 1);
        // The check stores an unseen UID under last_unseen_uid_ plus the address in
        // CheckNewEmailHelper's preferences; above 0 means it recorded one.
        waitUntil("the unseen mail recorded", () -> seen.getLong("last_unseen_uid_" + me(), 0) > 0);
        // and told in the message center, through the mail notice account of the shipped data
        String notices = DAccountModel.getByCode("EmailNotify").getAccountId();
        waitUntil("the new mail told", () -> ChatConversationManager.getInstance().find(notices) != null);
        // its IDLE listener would otherwise hear the next tests' mail and reload their lists alongside them
        service.destroy();
        // The shared IMAP store is closed as well.
        LoginEnvironment.getInstance().getStore().close();
    }

    @Test
    public void destroyedMailServiceEndsItsIdleListener() throws Exception {
        openMailbox();
        org.robolectric.android.controller.ServiceController<LinkEmailService> service = Robolectric.buildService(LinkEmailService.class,
                new Intent().putExtra(LinkEmailService.EMAIL_SERVICE_FLAG, LinkEmailService.CHECK_NEW_EMAIL_FLAG)).create().startCommand(0, 1);
        // idleListening finds a thread whose stack holds both LinkEmailService and
        // IMAPFolder.idle, the JavaMail IMAP IDLE call; destroying the service must end that
        // thread.
        waitUntil("the IDLE listener", EmailTest::idleListening);
        service.destroy();
        waitUntil("the IDLE listener ended", () -> !idleListening());
    }

    static boolean idleListening() {
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
            if (Arrays.toString(trace).contains("LinkEmailService") && Arrays.toString(trace).contains("IMAPFolder.idle"))
                return true;
        return false;
    }

    @Test
    public void pagingLoadsOlderMailAndServerSearchFindsMailNotOnTheDevice() throws Exception {
        // Empties every server mailbox, then delivers 25 mails dated 25 down to 1 days ago; the
        // list must reach all 25 through load-more.
        MailRoutes.mail.purgeEmailFromAllMailboxes();
        for (int day = 25; day >= 1; day--)
            MailRoutes.deliver(new JSONObject().put("from", "bob").put("to", TestApp.USER).put("subject", "周报" + day).put("daysAgo", day));
        MainActivity mailbox = openMailbox();
        EmailListFragment list = null;
        for (Fragment fragment : mailbox.getSupportFragmentManager().getFragments())
            if (fragment instanceof EmailListFragment)
                list = (EmailListFragment) fragment;
        final EmailListFragment shown = list;
        final int[] polls = {0};
        // the user scrolls to the end of the list (again every two seconds while the older mails are missing and no load runs)
        waitUntil("the older mails", () -> {
            // polls counts waitUntil rounds. Every 20th round, about two seconds, with no mail
            // thread running, onLoadingMore is called with the number of mails shown.
            if (polls[0]++ % 20 == 0 && !mailThreadsRunning())
                shown.onLoadingMore(shownMails(mailbox).size());
            return shownMails(mailbox).size() == 25;
        });
        // The oldest mail, 25 days, is listed last.
        assertEquals("周报25", shownMails(mailbox).get(24).getSubject());

        waitUntil("the list settled", () -> !mailThreadsRunning());
        // Delivered after the load, this mail is only on the server: the local search for 预算 must
        // find nothing. The server search button must then find it, flagged as a search result.
        MailRoutes.deliver(new JSONObject().put("from", "carol").put("to", TestApp.USER).put("subject", "季度预算"));
        ((SearchBarView) mailbox.findViewById(R.id.emailsearch)).setText("预算");
        waitUntil("no such mail on the device", () -> !mailThreadsRunning() && shownMails(mailbox).isEmpty());
        mailbox.findViewById(R.id.searchserviceview).performClick();
        waitUntil("the server's hit", () -> shownMails(mailbox).size() == 1);
        assertEquals("季度预算", shownMails(mailbox).get(0).getSubject());
        assertTrue(shownMails(mailbox).get(0).getIsSearchResult());
    }

    @Test
    public void searchInTheUnreadViewFindsUnreadMail() throws Exception {
        // The welcome mail and this one are both unread, so the unread view lists 2; typing 周报
        // narrows it to the one match.
        MailRoutes.deliver(new JSONObject().put("from", "bob").put("to", TestApp.USER).put("subject", "周报"));
        MainActivity mailbox = openMailbox();
        waitUntil("the mailbox loaded", () -> !mailThreadsRunning() && shownMails(mailbox).size() == 2);
        // The toolbar's right button switches the list to the unread view.
        mailbox.findViewById(R.id.email_toolbar_btn_right).performClick();
        waitUntil("the unread view", () -> !mailThreadsRunning() && shownMails(mailbox).size() == 2);
        ((SearchBarView) mailbox.findViewById(R.id.emailsearch)).setText("周报");
        waitUntil("the unread mail found", () -> !mailThreadsRunning() && shownMails(mailbox).size() == 1);
        assertEquals("周报", shownMails(mailbox).get(0).getSubject());
    }

    @Test
    public void twoRefreshesInARowStoreEachNewMailOnce() throws Exception {
        MainActivity mailbox = openMailbox();
        waitUntil("the list settled", () -> !mailThreadsRunning());
        String inbox = shownMails(mailbox).get(0).getEmailBox();
        // Five new mails, then two refreshes started back to back; each new mail must be stored
        // once, 6 rows with the welcome mail.
        for (int i = 0; i < 5; i++)
            MailRoutes.deliver(new JSONObject().put("from", "bob").put("to", TestApp.USER).put("subject", "新邮件" + i));
        EmailListFragment list = listOf(mailbox);
        list.onRefreshing();
        list.onRefreshing();
        waitUntil("the new mails listed", () -> !mailThreadsRunning() && shownMails(mailbox).size() == 6);
        assertEquals(6, EmailMessageModel.getSize(me(), inbox));
    }

    @Test
    public void refreshShowsMailReadElsewhereAsRead() throws Exception {
        // Delivered unread, then every inbox message is marked SEEN on the server directly; after
        // a refresh the mail must show as read.
        MailRoutes.deliver(new JSONObject().put("from", "bob").put("to", TestApp.USER).put("subject", "已读邮件"));
        MainActivity mailbox = openMailbox();
        waitUntil("the mail unread", () -> shownMails(mailbox).size() == 2 && shownMails(mailbox).get(0).isNews() && !mailThreadsRunning());
        for (StoredMessage message : MailRoutes.mail.getManagers().getImapHostManager()
                .getInbox(MailRoutes.mail.getUserManager().getUserByEmail(me())).getMessages())
            message.setFlag(Flags.Flag.SEEN, true);
        MailRoutes.deliver(new JSONObject().put("from", "carol").put("to", TestApp.USER).put("subject", "新邮件"));
        listOf(mailbox).onRefreshing();
        ListView list = mailbox.findViewById(R.id.email_list);
        // the row as drawn: a change of the list off the main thread leaves the list unlaid
        waitUntil("the mail shown read", () -> {
            // Checks the drawn children, not fresh adapter views: the unread dot
            // email_listtitlepoint must be GONE in the row showing 已读邮件.
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).contains("已读邮件"))
                    return list.getChildAt(i).findViewById(R.id.email_listtitlepoint).getVisibility() == View.GONE;
            return false;
        });
    }

    @Test
    public void senderSavedToAddressBookIsPickedAsRecipient() throws Exception {
        // An outside sender, absent from the directory; tapping it in the detail's sender layout
        // offers 保存到邮件通讯录, and the card saves it as Zoe.
        String outsider = "zoe@outside.test", colleague = MailRoutes.emailOf("bob");
        MailRoutes.mail.purgeEmailFromAllMailboxes();
        MailRoutes.deliver(new JSONObject().put("from", outsider).put("to", TestApp.USER).put("subject", "合作"));
        MainActivity mailbox = openMailbox();
        EmailDatailActivity detail = openFirstMail(mailbox);
        click(detail.findViewById(R.id.from_flow_layout), outsider);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存到邮件通讯录");
        Dialog card = ShadowDialog.getLatestDialog();
        ((EditText) findByHint(card.getWindow().getDecorView(), "姓名")).setText("Zoe");
        click(card.getWindow().getDecorView(), "保存");
        // The card closes on save.
        assertFalse(card.isShowing());

        ModuleApiManager.getEmailApi().sendEMail(mailbox);
        EditEmailActivity edit = (EditEmailActivity) TestApp.start(next());
        click(edit.getWindow().getDecorView(), "从通讯录添加收件人");
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity book = Robolectric.buildActivity(EmailContactMulitSelectedActivity.class, pick).setup().get();
        ListView rows = firstList(book.getWindow().getDecorView());
        // The picker lists saved contacts together with the directory; the rows of Zoe and bob are
        // ticked by position.
        waitUntil("Zoe and the directory", () -> texts(rows, "Zoe") && texts(rows, colleague));
        for (String name : new String[]{"Zoe", colleague})
            for (int i = 0; i < rows.getAdapter().getCount(); i++)
                if (texts(rows.getAdapter().getView(i, null, rows)).contains(name))
                    rows.performItemClick(null, i, i);
        click(book.getWindow().getDecorView(), "确定");
        // The picker's result is handed over; to then holds Zoe's address, then bob's, joined by a
        // semicolon.
        shadowOf(edit).receiveResult(pick, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        assertEquals(outsider + ";" + colleague, ((EditText) findByHint(edit.getWindow().getDecorView(), "收件人")).getText().toString());
    }

    @Test
    public void accountSettingsTakeNewPasswordAndClearMailByAge() throws Exception {
        // A second mail ten days old; then the server password changes, and the settings screen
        // must save the new one to the stored account and to LoginEnvironment.
        MailRoutes.deliver(new JSONObject().put("from", "bob").put("to", TestApp.USER).put("subject", "旧邮件").put("daysAgo", 10));
        MainActivity mailbox = openMailbox();
        waitUntil("both mails", () -> shownMails(mailbox).size() == 2);
        MailRoutes.mail.getUserManager().getUserByEmail(me()).setPassword("changed1");
        mailbox.findViewById(R.id.setting).performClick();
        Activity settings = TestApp.start(next());
        EditText password = settings.findViewById(R.id.liv_mail_pwd_login_email);
        settings.findViewById(R.id.iv_pwd_quick_del_img_view_email_login).performClick(); // its delete icon clears it
        assertEquals("", password.getText().toString());
        password.setText("changed1");
        settings.findViewById(R.id.tv_save_login_email).performClick();
        waitUntil("the new password saved", () -> "changed1".equals(EmailAccount.getLoginAccount().passWord));
        assertEquals("changed1", LoginEnvironment.getInstance().getCurrentLoginPassword());

        EmailAccountSettingActivity.account = EmailAccount.getLoginAccount();
        Activity account = Robolectric.buildActivity(EmailAccountSettingActivity.class).setup().get();
        account.findViewById(R.id.email_setting_clearcache).performClick();
        Activity clear = TestApp.start(shadowOf(account).getNextStartedActivityForResult().intent);
        TextView all = clear.findViewById(R.id.allmailcount), weekOld = clear.findViewById(R.id.oneweekcount);
        // 2 mails in all, 1 older than a week (the ten-day mail), none older than two weeks.
        assertEquals(Arrays.asList("2封", "1封", "0封"), Arrays.asList(all.getText().toString(), weekOld.getText().toString(),
                ((TextView) clear.findViewById(R.id.twoweekcount)).getText().toString()));
        clear.findViewById(R.id.clearactbtn).performClick();
        // Clearing with no age picked is refused with a toast.
        assertEquals("请选择清理时间段", ShadowToast.getTextOfLatestToast());
        clear.findViewById(R.id.clearoneweekview).performClick();
        clear.findViewById(R.id.clearactbtn).performClick();
        assertEquals("已清理完成", ShadowToast.getTextOfLatestToast());
        // Clearing mail older than a week leaves only the welcome mail.
        assertEquals("1封", all.getText().toString());
        assertEquals("0封", weekOld.getText().toString());
        assertEquals("欢迎使用邮箱", EmailAccount.getLoginAccount().getAllEmail().get(0).getSubject());
    }

    @Test
    public void addedAccountIsSignedInAndLoggingItOutReturnsToTheFirst() throws Exception {
        MainActivity mailbox = openMailbox();
        // The list header opens a dialog whose 帐号管理 choice shows the account list with its add
        // button.
        mailbox.findViewById(R.id.emaillistfragmentlayout).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "帐号管理");
        // Runs what the dialog choice posted.
        shadowOf(Looper.getMainLooper()).idle();
        mailbox.findViewById(R.id.setting_addaccount).performClick();
        Activity login = TestApp.start(next());
        String other = MailRoutes.emailOf("bob");
        ((LabelInputView) login.findViewById(R.id.liv_mail_account_login_email)).setText(other);
        ((EditText) login.findViewById(R.id.liv_mail_pwd_login_email))
                .setText(MailRoutes.mail.getUserManager().getUserByEmail(other).getPassword());
        login.findViewById(R.id.btn_login_login_email).performClick();
        // The added account counts as signed in once it is the current user and the login has
        // finished; the list then holds 2 accounts.
        waitUntil("the added account signed in", () -> other.equals(LoginEnvironment.getInstance().getCurrentLoginUser()) && login.isFinishing());
        ListView accounts = mailbox.findViewById(R.id.email_setting_lv_accont);
        assertEquals(2, accounts.getAdapter().getCount());
        assertTrue(EmailAccount.getAccountByEmail(other).isLogin);

        // The mailbox is paused and resumed, as after the login screen closed, so its resume work
        // runs.
        backFromAnotherScreen(mailbox);
        // Row 1, the added account, opens its settings for a result; logging out there must delete
        // it and return to the first account, me().
        accounts.performItemClick(null, 1, 1);
        Intent opened = shadowOf(mailbox).getNextStartedActivityForResult().intent;
        Activity setting = Robolectric.buildActivity(EmailAccountSettingActivity.class, opened).setup().get();
        assertEquals(other, ((EditText) setting.findViewById(R.id.edit_text_emailaccout)).getText().toString());
        setting.findViewById(R.id.setting_logoutview).performClick();
        waitUntil("the account logged out", setting::isFinishing);
        assertTrue(ShadowToast.showedToast("帐号注销成功")); // a mail-load toast may come after it
        shadowOf(mailbox).receiveResult(opened, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        backFromAnotherScreen(mailbox);
        assertEquals(me(), LoginEnvironment.getInstance().getCurrentLoginUser());
        assertEquals(null, EmailAccount.getAccountByEmail(other));
        assertEquals(1, accounts.getAdapter().getCount());
    }

    @Test
    public void drawerSwitchesToAnotherSavedAccount() throws Exception {
        String other = MailRoutes.emailOf("bob");
        // Mail for bob, expected first in bob's inbox after the switch.
        MailRoutes.deliver(new JSONObject().put("from", "carol").put("to", "bob").put("subject", "给鲍勃"));
        MainActivity mailbox = openMailbox();
        EmailAccount saved = new EmailAccount();
        saved.userName = other;
        saved.passWord = MailRoutes.mail.getUserManager().getUserByEmail(other).getPassword();
        // A second account saved straight to the database; the mailbox's resume must pick it up
        // into the drawer.
        saved.save();
        backFromAnotherScreen(mailbox);
        ListView drawer = mailbox.findViewById(R.id.email_lv_slidemenu);
        waitUntil("the account in the drawer", () -> texts(drawer, other));
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (texts(drawer.getAdapter().getView(i, null, drawer)).contains(other))
                drawer.performItemClick(null, i, i);
        // Tapping it in the drawer signs in as bob, lists bob's inbox and leaves no dialog open.
        waitUntil("the other account's inbox", () -> !shownMails(mailbox).isEmpty() && "给鲍勃".equals(shownMails(mailbox).get(0).getSubject()));
        assertEquals(other, LoginEnvironment.getInstance().getCurrentLoginUser());
        assertTrue(EmailAccount.getAccountByEmail(other).isLogin);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drawerInboxKeepsEachMailOnce() throws Exception {
        MailRoutes.deliver(new JSONObject().put("from", "carol").put("to", TestApp.USER).put("subject", "周报"));
        MainActivity mailbox = openMailbox();
        ListView drawer = mailbox.findViewById(R.id.email_lv_slidemenu);
        // Switches to the unread view and back to the inbox, each after mail threads end; the
        // inbox must list its 2 mails once, and the database hold 2 rows for the account.
        for (String folder : new String[]{"未读邮件", "收件箱"}) {
            waitUntil("the mailbox loaded", () -> !mailThreadsRunning());
            for (int i = 0; i < drawer.getAdapter().getCount(); i++)
                if (texts(drawer.getAdapter().getView(i, null, drawer)).contains(folder))
                    drawer.performItemClick(null, i, i);
        }
        waitUntil("the inbox listed again", () -> !mailThreadsRunning() && shownMails(mailbox).size() == 2);
        assertEquals(2, new com.activeandroid.query.Select().from(EmailMessageModel.class).where("emailAccount=?", me()).count());
    }

    /** Android pauses a screen while another one is in front and resumes it after. */
    static void backFromAnotherScreen(Activity activity) {
        // Calls onPause and onResume through the instrumentation, then runs what they posted.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The mailbox's EmailListFragment, or null if none is attached.
     */
    static EmailListFragment listOf(MainActivity mailbox) {
        for (Fragment fragment : mailbox.getSupportFragmentManager().getFragments())
            if (fragment instanceof EmailListFragment)
                return (EmailListFragment) fragment;
        return null;
    }

    /**
     * Depth first, the first ListView in the tree, the view itself included; null if there is
     * none.
     */
    static ListView firstList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = firstList(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Skips rows whose item is not a mail, clicks the first mail row, and returns the detail
     * screen it started.
     */
    static EmailDatailActivity openFirstMail(MainActivity mailbox) throws Exception {
        ListView list = mailbox.findViewById(R.id.email_list);
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof EmailMessageModel))
            position++;
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        return (EmailDatailActivity) TestApp.start(next());
    }

    /** The mails of a folder of a mailbox, read on the server. */
    static javax.mail.Message[] serverMails(String email, String folder) throws Exception {
        // Reads GreenMail's store directly, not over IMAP. A folder that does not exist falls back
        // to the inbox, and messages flagged DELETED but not yet expunged are left out.
        GreenMailUser user = MailRoutes.mail.getUserManager().getUserByEmail(email);
        MailFolder box = MailRoutes.mail.getManagers().getImapHostManager().getFolder(user, folder.equals("INBOX") ? "INBOX" : folder);
        if (box == null)
            box = MailRoutes.mail.getManagers().getImapHostManager().getInbox(user);
        List<javax.mail.Message> messages = new ArrayList<javax.mail.Message>();
        for (StoredMessage message : box.getMessages())
            if (!message.isSet(Flags.Flag.DELETED))
                messages.add(message.getMimeMessage());
        return messages.toArray(new javax.mail.Message[0]);
    }

    /**
     * Texts of the view and every descendant TextView, depth first.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * findViewsWithText matches text contained in a view, ignoring case. The first match, or its
     * nearest clickable ancestor, is clicked, so text inside a row or a button's layout works.
     */
    static void click(View root, String text) {
        List<View> found = new ArrayList<View>();
        // The double cast only gives the list the ArrayList type the call declares; the object is
        // an ArrayList.
        root.findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no " + text, !found.isEmpty());
        View view = found.get(0);
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Depth-first search for a TextView whose hint equals the text; String.valueOf turns a missing
     * hint into the text "null".
     */
    static View findByHint(View view, String hint) {
        if (view instanceof TextView && hint.equals(String.valueOf(((TextView) view).getHint())))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findByHint(((ViewGroup) view).getChildAt(i), hint);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Logs the app user in, sets the mail server, opens the mailbox and signs in to it: the inbox is shown. */
    static MainActivity openMailbox() throws Exception {
        return openMailbox(false);
    }

    /**
     * Saves MailRoutes' host and ports as the server setting, opens the mailbox through the
     * StartEmail action and signs in on the login screen.
     */
    static MainActivity openMailbox(boolean wrongPasswordFirst) throws Exception {
        Activity main = TestApp.login();
        String me = me();
        EmailServerConfigActivity config = Robolectric.buildActivity(EmailServerConfigActivity.class).setup().get();
        ((EditText) config.findViewById(R.id.imap_address)).setText(MailRoutes.host());
        ((EditText) config.findViewById(R.id.imap_port)).setText(String.valueOf(MailRoutes.imapPort));
        ((EditText) config.findViewById(R.id.smtp_address)).setText(MailRoutes.host());
        ((EditText) config.findViewById(R.id.smtp_port)).setText(String.valueOf(MailRoutes.smtpPort));
        config.findViewById(R.id.postactionview).performClick();
        config.finish();

        ActionInvokerManager.invoke(main, "StartEmail", "", null, null);
        MainActivity mailbox = (MainActivity) TestApp.start(next());
        // the mailbox opens the login from a thread of its own; till then the next screen is the main screen's permission request
        Activity login = TestApp.start(TestApp.waitFor(NormalFragmentActivity.class, 20));
        ((LabelInputView) login.findViewById(R.id.liv_mail_account_login_email)).setText(me);
        ((EditText) login.findViewById(R.id.liv_mail_pwd_login_email)).setText(TestApp.PASSWORD);
        // The login prefills the receive host from the saved setting.
        assertEquals(MailRoutes.host(), ((LabelInputView) login.findViewById(R.id.liv_consignee_address_pwd_login_email)).getText());
        if (wrongPasswordFirst) {
            ((EditText) login.findViewById(R.id.liv_mail_pwd_login_email)).setText("wrong");
            login.findViewById(R.id.btn_login_login_email).performClick();
            // A wrong password gets the refusal toast and keeps the login open for the retry.
            waitUntil("the refusal", () -> "帐号或密码错误，请检查后重试。".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(login.isFinishing());
            ((EditText) login.findViewById(R.id.liv_mail_pwd_login_email)).setText(TestApp.PASSWORD);
        }
        login.findViewById(R.id.btn_login_login_email).performClick();
        // Signed in once LoginEnvironment holds a store and the login has finished; the first mail
        // must then show in the list.
        waitUntil("the mail login", () -> LoginEnvironment.getInstance().getStore() != null && login.isFinishing());
        waitUntil("the inbox", () -> !shownMails(mailbox).isEmpty());
        return mailbox;
    }

    static Intent next() throws Exception {
        // The next started screen's intent, awaited by TestApp.nextStartedActivity with a limit of
        // 20; fails the test if none opened.
        Intent next = TestApp.nextStartedActivity(20);
        assertNotNull("no screen opened", next);
        return next;
    }

    /**
     * Mails in the list's adapter, skipping other kinds of item; empty while the list has no
     * adapter.
     */
    static List<EmailMessageModel> shownMails(Activity mailbox) {
        ListAdapter adapter = ((ListView) mailbox.findViewById(R.id.email_list)).getAdapter();
        List<EmailMessageModel> mails = new ArrayList<EmailMessageModel>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof EmailMessageModel)
                mails.add((EmailMessageModel) adapter.getItem(i));
        return mails;
    }

    /**
     * Up to 600 rounds, each 50 ms of looper time then 50 ms of real sleep, so about 30 s of
     * looper time in all. Background threads work during the sleeps, and what they post runs in
     * the next idleFor.
     */
    static void waitUntil(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call())
                return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
