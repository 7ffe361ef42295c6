/*
 * Checks the mail module's rules without a mail server. It covers the hosts and ports MailHelper
 * and ConnUtil give for an address and for a stored EmailServerConfig, and which server folder
 * EmailUtil maps a display folder to. It also covers how EMailService.updateEmailModel turns a
 * JavaMail message into a stored EmailMessageModel with attachment rows, and which to, cc and
 * subject fields EditEmailActivity fills for reply, reply-all and forward. Each test starts with
 * the app user logged in and LoginEnvironment naming ME as the mail user with no store. Compose
 * screens read the mail they answer from the static EditEmailActivity.oldEmail, set before each
 * build.
 */
package com.quaviro.sled.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.EditText;

import com.activeandroid.query.Select;
import com.quaviro.sled.TestApp;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.OnEmailClickListener;
import com.quaviro.sled.email.activity.EditEmailActivity;
import com.quaviro.sled.email.activity.EmailAccountSettingBusinessFragment;
import com.quaviro.sled.email.entity.Contact;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.newcode.utils.MailHelper;
import com.quaviro.sled.email.service.EMailService;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.model.EmailAttachmentFileModel;
import com.quaviro.sled.model.EmailMessageModel;
import com.quaviro.sled.model.EmailServerConfig;
import com.quaviro.sled.model.EmailToModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The rules the mailbox rests on: the provider table of server addresses, the folder names, the reading of a
 * mail's body and attachments, and the addresses a reply goes to.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailRulesTest {
    /**
     * The mail account every test signs in as; its domain has no provider table entry, so
     * createConfig(ME) is the unknown-provider case.
     */
    static final String ME = "me@corp.test";

    /** The app's user is signed in (the database is the user's), and so is the mailbox. */
    @Before
    public void signedIn() throws Exception {
        TestApp.destroy(TestApp.login()); // a screen left open is laid out again in the next test, after its logout
        // Drops any IMAP store left in the shared LoginEnvironment singleton and names ME as the
        // mail user, the account stored mail and attachments are recorded under.
        LoginEnvironment.getInstance().setStore(null);
        LoginEnvironment.getInstance().setcurrentLoginUser(ME);
    }

    @Test
    public void providerTableGivesHostsAndPortsAndStoredConfigWins() {
        // A known provider gets both servers from the table: IMAP over SSL on 993 and SMTP over
        // SSL on 465.
        EmailServerConfig qq = MailHelper.createConfig("a@qq.com");
        assertEquals("imap.qq.com", qq.receiveHost);
        assertEquals("993", qq.receivePort);
        assertEquals("smtp.qq.com", qq.sendHost);
        assertEquals("465", qq.sendPort);
        // Only the receive port of the sina entry is checked, 143, the plain IMAP port.
        assertEquals("143", MailHelper.createConfig("a@sina.com").receivePort);
        // An unknown domain still gets a config, with no host but default ports 993 to receive and
        // 25 to send; an empty address gets null instead.
        EmailServerConfig unknown = MailHelper.createConfig(ME);
        assertNull(unknown.receiveHost);
        assertEquals("993", unknown.receivePort);
        assertEquals("25", unknown.sendPort);
        assertNull(MailHelper.createConfig(""));

        // A stored config with isEnabled set wins over the table: getIMAPHost returns its host
        // even for a qq.com address, and getIMAPPort its port.
        EmailServerConfig own = new EmailServerConfig();
        own.receiveHost = "imap.corp.test";
        own.receivePort = "1993";
        own.sendHost = "smtp.corp.test";
        own.isEnabled = true;
        EmailServerConfig.saveConfig(own);
        LoginEnvironment.getInstance().store = null;
        assertEquals("imap.corp.test", com.quaviro.sled.email.utils.ConnUtil.getIMAPHost("a@qq.com"));
        assertEquals("1993", com.quaviro.sled.email.utils.ConnUtil.getIMAPPort());
        // The overload given false skips the stored config and answers from the provider table
        // again.
        assertEquals("imap.qq.com", com.quaviro.sled.email.utils.ConnUtil.getIMAPHost(false, "a@qq.com"));
        // saving over a stored config keeps one row, the new values
        own.receivePort = "2993";
        EmailServerConfig.saveConfig(own);
        // getConfig reads back the single stored row, so the second save must have replaced its
        // values rather than added a row.
        assertEquals("2993", EmailServerConfig.getConfig().receivePort);
    }

    @Test
    public void aStoredConfigWithoutReceivePortLogsInOverTheImapSslPort() {
        // receivePort is left null, so getIMAPPort must fall back to 993 rather than give null or
        // an empty port.
        EmailServerConfig own = new EmailServerConfig();
        own.receiveHost = "imap.corp.test";
        own.isEnabled = true;
        EmailServerConfig.saveConfig(own);
        assertEquals("993", com.quaviro.sled.email.utils.ConnUtil.getIMAPPort());
    }

    @Test
    public void folderNamesFollowTheProvider() {
        // The unread view reads from INBOX; for a provider without its own mapping a folder such
        // as 已发送 keeps its display name.
        assertEquals("INBOX", EmailUtil.getFolderName(ME, "未读邮件"));
        assertEquals("已发送", EmailUtil.getFolderName(ME, "已发送"));
        assertEquals("Sent Messages", EmailUtil.getFolderName("a@qq.com", "已发送"));
        assertEquals("Deleted Messages", EmailUtil.getFolderName("a@QQ.com", "已删除"));
        // A null address falls back to INBOX even for the deleted folder, and a name with no
        // mapping, Archive, passes through unchanged.
        assertEquals("INBOX", EmailUtil.getFolderName(null, "已删除"));
        assertEquals("Archive", EmailUtil.getFolderName(ME, "Archive"));
    }

    @Test
    public void storedMailKeepsHtmlBodyAndAttachments() throws Exception {
        // Builds a mixed message: an alternative part holding plain and HTML bodies, then a PDF
        // attachment with a non-ASCII file name.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("bob@corp.test", "Bob"));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(ME + ", carol@corp.test"));
        message.setSubject("报告", "UTF-8");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("plain", "UTF-8");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<b>正文</b>", "text/html; charset=UTF-8");
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(text);
        alternative.addBodyPart(html);
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(alternative);
        multipart.addBodyPart(body);
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[]{1, 2, 3}, "application/pdf")));
        file.setFileName("报告.pdf");
        multipart.addBodyPart(file);
        message.setContent(multipart);
        // saveChanges writes the MIME headers, such as Content-Type and part boundaries, that
        // reading the message back relies on.
        message.saveChanges();

        // Stored as UID 7 in folder 收件箱. The HTML alternative wins over the plain one, the
        // attachment sets the flag, and the sender is stored as name<address>; with a trailing
        // semicolon.
        EmailMessageModel model = EMailService.updateEmailModel(null, 7, "收件箱", message, true, false);
        assertTrue(model.isHtml());
        assertEquals("<b>正文</b>", model.getContent());
        assertTrue(model.getHasAttchment());
        assertEquals("Bob<bob@corp.test>;", model.getFrom());
        // The attachment is read back through the mail looked up again by UID and folder, so this
        // checks what was persisted, not only the returned model; the row is tagged with ME.
        List<EmailAttachmentFileModel> stored = EmailUtil.getEmailByUID(7, "收件箱").get(0).getAttachmentModels();
        assertEquals(1, stored.size());
        assertEquals("报告.pdf", stored.get(0).getShowFileName());
        assertEquals(ME, stored.get(0).getEmailAccount());

        // A single-part text mail: no HTML flag, content kept as is, and an empty, not null,
        // attachment list.
        MimeMessage plain = new MimeMessage(Session.getInstance(new Properties()));
        plain.setText("only text", "UTF-8");
        plain.saveChanges();
        EmailMessageModel plainModel = EMailService.updateEmailModel(null, 8, "收件箱", plain, false, false);
        assertFalse(plainModel.isHtml());
        assertEquals("only text", plainModel.getContent());
        assertTrue(plainModel.getAttachmentModels().isEmpty());
    }

    @Test
    public void replyAllGoesToSenderAndOthersButNotMe() {
        // Addresses use the stored form name<address>; with Carol in both to and cc and ME in to.
        EmailMessageModel mail = new EmailMessageModel();
        mail.setFrom("Bob<bob@corp.test>;");
        mail.setTo("Me<" + ME + ">;Carol<carol@corp.test>;");
        mail.setCc("Dan<dan@corp.test>;Carol<carol@corp.test>;");
        mail.setSubject("Re: 计划");
        EditEmailActivity.oldEmail = mail;
        // Reply-all puts only the sender in to. cc gets everyone else in order of first
        // appearance, Carol once and ME left out. A subject that already starts with Re: is not
        // prefixed again.
        EditEmailActivity edit = Robolectric.buildActivity(EditEmailActivity.class,
                new Intent().putExtra("typeFlag", EditEmailActivity.TYPE_REPLY_ALL)).setup().get();
        EditText[] fields = fields(edit);
        assertEquals("bob@corp.test", fields[0].getText().toString());
        assertEquals("carol@corp.test;dan@corp.test", fields[1].getText().toString());
        assertEquals("Re: 计划", fields[2].getText().toString());

        mail.setSubject("计划");
        EditEmailActivity.oldEmail = mail;
        // Forward leaves to empty and prefixes Fw: to the subject.
        edit = Robolectric.buildActivity(EditEmailActivity.class,
                new Intent().putExtra("typeFlag", EditEmailActivity.TYPE_FORWARD)).setup().get();
        fields = fields(edit);
        assertEquals("", fields[0].getText().toString());
        assertEquals("Fw: 计划", fields[2].getText().toString());
    }

    @Test
    public void replyAllKeepsAnAddressThatEndsAnother() {
        EmailMessageModel mail = new EmailMessageModel();
        mail.setFrom("Bob<bob@corp.test>;");
        mail.setTo("Rob<rob@corp.test>;Ob<ob@corp.test>;");
        EditEmailActivity.oldEmail = mail;
        EditEmailActivity edit = Robolectric.buildActivity(EditEmailActivity.class,
                new Intent().putExtra("typeFlag", EditEmailActivity.TYPE_REPLY_ALL)).setup().get();
        assertEquals("rob@corp.test;ob@corp.test", fields(edit)[1].getText().toString());
    }

    @Test
    public void aRecreatedReplyKeepsItsSourceAndTypedText() {
        EmailMessageModel mail = new EmailMessageModel();
        mail.setFrom("Bob<bob@corp.test>;");
        mail.setSubject("计划");
        EditEmailActivity.oldEmail = mail;
        // FailingSend exposes the protected sourceEmail, so the test can check the recreated
        // screen still holds the mail it replies to.
        ActivityController<FailingSend> reply = Robolectric.buildActivity(FailingSend.class,
                new Intent().putExtra("typeFlag", EditEmailActivity.TYPE_REPLY)).setup();
        fields(reply.get())[1].setText("carol@corp.test");
        // recreate takes the activity through destroy and a new create with its saved state; the
        // prefilled to, the typed cc and the source mail must all survive.
        FailingSend recreated = reply.recreate().get();
        assertEquals("bob@corp.test", fields(recreated)[0].getText().toString());
        assertEquals("carol@corp.test", fields(recreated)[1].getText().toString());
        assertEquals("计划", recreated.source().getSubject());
    }

    @Test
    public void aSendFailingWithoutAMessageKeepsTheScreenOpen() throws Exception {
        // Opened with only a to extra, as a new mail; pressing 发送 runs FailingSend.sendMail, which
        // throws.
        EditEmailActivity edit = Robolectric.buildActivity(FailingSend.class, new Intent().putExtra("to", "bob@corp.test")).setup().get();
        EmailTest.click(edit.getWindow().getDecorView(), "发送");
        // Waits for any toast starting with 发送, then requires the failure toast. An exception
        // without a message must still produce it, and the screen must stay open rather than
        // finish.
        EmailTest.waitUntil("the send's answer", () -> ShadowToast.getTextOfLatestToast().startsWith("发送"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("发送失败"));
        assertFalse(edit.isFinishing());
    }

    /** A compose screen whose send fails with an exception that has no message. */
    public static class FailingSend extends EditEmailActivity {
        /**
         * Gives the test the mail the compose screen answers.
         */
        EmailMessageModel source() {
            return sourceEmail;
        }

        @Override
        protected void sendMail(String to, String cc, String subject, String content) throws Exception {
            // An IOException whose message is null, the case under test.
            throw new java.io.IOException();
        }
    }

    @Test
    public void mailToAContactOpensComposeAddressedToIt() throws Exception {
        EmailToModel to = new EmailToModel();
        to.setAddress("bob@corp.test");
        // A bare Activity is the host whose started intents Robolectric records.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // A click for bob's address starts the compose screen; its intent is then fed to a real
        // EditEmailActivity to check the to field.
        new OnEmailClickListener(host, to).onClick(null);
        Intent compose = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        EditEmailActivity edit = Robolectric.buildActivity(EditEmailActivity.class, compose).setup().get();
        assertEquals("bob@corp.test", fields(edit)[0].getText().toString());

        while (org.robolectric.Shadows.shadowOf(host).getNextStartedActivity() != null) ;
        // An address of -1 must start no screen at all.
        to.setAddress("-1");
        new OnEmailClickListener(host, to).onClick(null);
        assertNull(org.robolectric.Shadows.shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void pickedContactsJoinTheRecipientsOnce() {
        EditEmailActivity edit = Robolectric.buildActivity(EditEmailActivity.class,
                new Intent().putExtra("to", "Bob<bob@corp.test>")).setup().get();
        ArrayList<Contact> picked = new ArrayList<Contact>();
        // Bob again in upper case, Carol twice and an empty address. The result keeps each address
        // once, compares case-insensitively, and skips the empty one.
        for (String address : new String[]{"BOB@corp.test", "carol@corp.test", "", "carol@corp.test"}) {
            Contact contact = new Contact();
            contact.setEmail(address);
            picked.add(contact);
        }
        EmailTest.click(edit.getWindow().getDecorView(), "从通讯录添加收件人");
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("contactList", picked));
        assertEquals("bob@corp.test;carol@corp.test", fields(edit)[0].getText().toString());
        // A cancelled pick with no data leaves the field as it was.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("bob@corp.test;carol@corp.test", fields(edit)[0].getText().toString());
    }

    @Test
    public void cacheClearingCountsMailOlderThanEachAge() {
        // Four mails, received 3, 10, 40 and 100 days ago, each under its own UID.
        for (int days : new int[]{3, 10, 40, 100}) {
            EmailMessageModel mail = new EmailMessageModel();
            mail.setUID(days);
            mail.setEmailAccount(ME);
            mail.setEmailBox("收件箱");
            mail.setReceivedDate(new Date(System.currentTimeMillis() - days * 86400000L));
            mail.save();
        }
        // Business type 3 with ACCOUNT_INTENT_FLAG ME opens the fragment's view that counts and
        // clears ME's cached mail by age.
        Intent intent = NormalFragmentActivity.makeIntent(RuntimeEnvironment.getApplication(), EmailAccountSettingBusinessFragment.class)
                .putExtra(EmailAccountSettingBusinessFragment.BUSINESS_TYPE_INTENT_FLAG, 3)
                .putExtra(EmailAccountSettingBusinessFragment.ACCOUNT_INTENT_FLAG, ME);
        Activity clear = Robolectric.buildActivity(NormalFragmentActivity.class, intent).setup().get();
        int[] counts = {R.id.allmailcount, R.id.oneweekcount, R.id.twoweekcount, R.id.onemonthcount, R.id.threemonthcount, R.id.sixmonthcount};
        StringBuilder shown = new StringBuilder();
        for (int id : counts)
            shown.append(((TextView) clear.findViewById(id)).getText()).append(' ');
        // Each count is the mail older than that age. All gives 4, a week 3 (10, 40 and 100 days),
        // two weeks 2, a month 2 (40 and 100), three months 1 (100) and six months 0.
        assertEquals("4封 3封 2封 2封 1封 0封 ", shown.toString());
        // Picking a month and clearing deletes the 40- and 100-day mails: 2 rows are left, and the
        // month count then reads 0封.
        clear.findViewById(R.id.clearonemonthview).performClick();
        clear.findViewById(R.id.clearactbtn).performClick();
        assertEquals(2, new Select().from(EmailMessageModel.class).where("emailAccount=?", ME).execute().size());
        assertEquals("0封", ((TextView) clear.findViewById(R.id.onemonthcount)).getText().toString());
    }

    /** to, cc, subject of the compose screen. */
    static EditText[] fields(EditEmailActivity edit) {
        // Found by hint text in the window's view tree; a missing hint gives null, which the cast
        // passes on.
        return new EditText[]{(EditText) EmailTest.findByHint(edit.getWindow().getDecorView(), "收件人"),
                (EditText) EmailTest.findByHint(edit.getWindow().getDecorView(), "抄送"),
                (EditText) EmailTest.findByHint(edit.getWindow().getDecorView(), "主题")};
    }
}
