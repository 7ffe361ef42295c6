/*
 * Moves mail of the signed-in IMAP account between the server and the local database. Each entry
 * point opens a folder through openFolder and LoginEnvironment, takes a range of message numbers
 * or a search result, and fetches envelope, flags and UID for the whole batch at once. Each
 * message then goes through updateEmailModel, which builds an EmailMessageModel from the headers,
 * flags and MIME tree and saves it. The UIDs already stored locally decide which server mails are
 * new, and a local broadcast tells the list screen to reload from the database.
 */
package com.quaviro.sled.email.service;

import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.email.activity.EmailDatailActivity;
import com.quaviro.sled.email.environment.LoginEnvironment;
import com.quaviro.sled.email.utils.EmailUtil;
import com.quaviro.sled.email.utils.MailReceiver;
import com.quaviro.sled.model.EmailMessageModel;
import com.sun.mail.imap.IMAPFolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

/**
 * Mail of the signed-in IMAP account: fetches new and older mails of a folder into the local
 * database, keeps read state in step with the server and searches on the server. Folders are given
 * by their display names ("收件箱", "已发送"...); every call blocks and must run off the main thread.
 */
public class EMailService {
    /** Mails fetched per request. */
    public static final int PAGE_SIZE = 20;
    /** Search on the server by: 0 sender, 1 recipient, 2 subject, 3 any of them. */
    public static final int SEARCH_FROM = 0, SEARCH_TO = 1, SEARCH_SUBJECT = 2, SEARCH_ALL = 3;

    protected static String currentUser() {
        return LoginEnvironment.getInstance().getCurrentLoginUser();
    }

    protected static IMAPFolder openFolder(String folder, int mode) {
        if (folder == null) return null;
        // Names containing 未读 are read from the 收件箱 server folder. getEmailByMailbox and
        // searchInServer test the name themselves and keep only unseen mail.
        if (folder.contains("未读")) {
            folder = "收件箱";
        }
        return LoginEnvironment.getInstance().getIMAPFolder(folder, mode);
    }

    protected static String addressesToString(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        if (addresses == null) return "";
        for (Address address : addresses) {
            if (address instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) address;
                String name = ia.getPersonal();
                String mail = ia.getAddress();
                try {
                    if (name != null) name = MimeUtility.decodeText(name);
                } catch (Exception ignore) {
                }
                sb.append(name == null ? "" : name).append("<").append(mail == null ? "" : mail).append(">;");
            } else if (address != null) {
                sb.append(address.toString()).append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Recurses into multiparts. A leaf counts as an attachment only when it has a disposition that
     * is attachment, or a disposition plus a file name. Any error while reading the structure
     * counts as no attachment.
     */
    protected static boolean hasAttachment(Part part) {
        try {
            if (part.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) part.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    if (hasAttachment(multipart.getBodyPart(i))) return true;
                }
                return false;
            }
            String disposition = part.getDisposition();
            return disposition != null && (Part.ATTACHMENT.equalsIgnoreCase(disposition) || !TextUtils.isEmpty(part.getFileName()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fills (or creates) the local record of a server mail. save stores it (an existing record of
     * the same UID in the folder is updated instead of duplicated, also when two loads store it at once).
     */
    public static synchronized EmailMessageModel updateEmailModel(EmailMessageModel model, long uid, String folder, Message msg, boolean save, boolean isSearchResult) throws Exception {
        // The database lookup and the save both happen under the class-wide lock. That is what
        // stops two loads of one UID from both missing the row and inserting it twice.
        if (model == null && save) {
            List<EmailMessageModel> exists = EmailUtil.getEmailByUID(uid, folder);
            if (exists != null && !exists.isEmpty()) {
                model = exists.get(0);
            }
        }
        if (model == null) {
            model = new EmailMessageModel();
        }
        model.setUID(uid);
        model.setEmailAccount(currentUser());
        model.setEmailBox(folder);
        model.setMsgNumber(msg.getMessageNumber());
        model.setFrom(addressesToString(msg.getFrom()));
        model.setTo(addressesToString(msg.getRecipients(Message.RecipientType.TO)));
        model.setCc(addressesToString(msg.getRecipients(Message.RecipientType.CC)));
        String subject = msg.getSubject();
        model.setSubject(subject == null ? "" : subject);
        model.setSentdata(msg.getSentDate());
        Date received = msg.getReceivedDate();
        // When the server gives no received date, the sent date is used.
        model.setReceivedDate(received != null ? received : msg.getSentDate());
        Flags flags = msg.getFlags();
        // A mail with no flags counts as unread, and it counts as answered only when flags are
        // present.
        model.setNews(flags == null || !flags.contains(Flags.Flag.SEEN));
        model.setReplysign(flags != null && flags.contains(Flags.Flag.ANSWERED));
        model.setHasAttchment(hasAttachment(msg));
        // readBody rethrows body errors as RuntimeException. That happens before save, so a mail
        // whose body cannot be read is not stored by this call.
        readBody(model, msg);
        model.setIsSearchResult(isSearchResult);
        if (msg instanceof MimeMessage) {
            model.setMessageID(((MimeMessage) msg).getMessageID());
        }
        if (save) {
            model.save();
            model.saveAttachmentModels();
        }
        return model;
    }

    /**
     * Fills the body (the HTML part when the mail has one, else the plain text) and the names and
     * sizes of the attachments.
     */
    protected static void readBody(EmailMessageModel model, Message msg) {
        // body[0] gets the first HTML text and body[1] the first plain text. Each attachment adds
        // a one-element name array and its size at the same index.
        String[] body = new String[2];
        ArrayList<String[]> names = new ArrayList<String[]>();
        ArrayList<Integer> sizes = new ArrayList<Integer>();
        try {
            walk(msg, body, names, sizes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        model.setHtml(body[0] != null);
        // HTML is preferred over plain text, and with neither the content is "". The attachment
        // setters run only when attachments were found, so a reused model otherwise keeps its
        // earlier lists.
        model.setContent(body[0] != null ? body[0] : (body[1] == null ? "" : body[1]));
        if (!names.isEmpty()) {
            model.setAttachmentSize(sizes);
            model.setAttachments(names);
        }
    }

    /**
     * The order of the tests matters. A part with an attachment disposition or a file name is
     * recorded as an attachment even if it is text, and a nested message/rfc822 is walked as part
     * of this mail. Example: multipart/mixed holding multipart/alternative (plain, html) and a PDF
     * gives body[1] plain, body[0] html and one attachment.
     */
    protected static void walk(Part part, String[] body, List<String[]> names, List<Integer> sizes) throws Exception {
        String fileName = part.getFileName();
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                walk(multipart.getBodyPart(i), body, names, sizes);
            }
        } else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || !TextUtils.isEmpty(fileName)) {
            names.add(new String[]{fileName == null ? "attachment" : MimeUtility.decodeText(fileName)});
            // Part.getSize returns -1 when the size is unknown, so it is clamped to 0.
            sizes.add(Math.max(0, part.getSize()));
        } else if (part.isMimeType("message/rfc822")) {
            walk((Part) part.getContent(), body, names, sizes);
        } else if (part.isMimeType("text/html") && body[0] == null) {
            body[0] = text(part);
        } else if (part.isMimeType("text/plain") && body[1] == null) {
            body[1] = text(part);
        }
    }

    protected static String text(Part part) throws Exception {
        Object content = part.getContent();
        // Content that is not a stream is turned into text with String.valueOf. A stream is read
        // to the end and decoded with the declared charset, mapped to its Java name, or with UTF-8
        // when no charset is declared.
        if (!(content instanceof InputStream)) return String.valueOf(content);
        String charset = new ContentType(part.getContentType()).getParameter("charset");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = ((InputStream) content).read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), charset == null ? "UTF-8" : MimeUtility.javaCharset(charset));
    }

    /**
     * The UIDs of all mails stored for the folder; the loaders use them to skip mails already on
     * the device.
     */
    protected static Set<Long> localUids(String folder) {
        Set<Long> uids = new HashSet<Long>();
        List<EmailMessageModel> ls = EmailUtil.getAllUIDByFolder(folder);
        if (ls != null) {
            for (EmailMessageModel m : ls) uids.add(m.getUID());
        }
        return uids;
    }

    /**
     * One FETCH brings envelope, flags and UID for the whole batch, instead of a round trip per
     * message for each of them.
     */
    protected static void prefetch(Folder folder, Message[] messages) throws Exception {
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(messages, fp);
    }

    /**
     * Stores the newest mails of a folder that are not on the device yet (all of the newest page
     * when fetchAll) and returns them, newest first; the list is told to reload when there are some.
     */
    public static ArrayList<EmailMessageModel> getEmailByMailbox(String folder, boolean fetchAll) throws Exception {
        ArrayList<EmailMessageModel> result = new ArrayList<EmailMessageModel>();
        IMAPFolder imapFolder = openFolder(folder, Folder.READ_ONLY);
        if (imapFolder == null) return result;
        int count = imapFolder.getMessageCount();
        if (count <= 0) return result;
        // This takes the newest PAGE_SIZE message numbers. Example: 95 messages give 76..95, and 7
        // messages give 1..7.
        int start = Math.max(1, count - PAGE_SIZE + 1);
        Message[] messages = imapFolder.getMessages(start, count);
        prefetch(imapFolder, messages);
        // fetchAll uses an empty set, so every mail in the range is stored again and rows with
        // known UIDs are updated.
        Set<Long> known = fetchAll ? new HashSet<Long>() : localUids(folder);
        boolean unreadOnly = folder.contains("未读");
        // Walking backwards gives newest first. A failure on one message is logged, and the loop
        // goes on with the rest.
        for (int i = messages.length - 1; i >= 0; i--) {
            Message msg = messages[i];
            try {
                if (unreadOnly && msg.getFlags().contains(Flags.Flag.SEEN)) continue;
                long uid = imapFolder.getUID(msg);
                if (known.contains(uid)) continue;
                result.add(updateEmailModel(null, uid, folder, msg, true, false));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!result.isEmpty()) {
            showFromDb(folder);
        }
        return result;
    }

    /** Tells the list to show the folder's stored mails again, from the first page. */
    protected static void showFromDb(String folder) {
        Intent intent = new Intent(EmailDatailActivity.EMAIL_DATA_SHOWFROMDB);
        intent.putExtra("mailbox", folder);
        intent.putExtra("reflesh", false);
        BaseApplication.Instance.sendLocalBroadcast(intent);
    }

    /**
     * Whether older mail than date can be fetched for a folder: "0" not signed in yet, "1" yes,
     * "2" the server has nothing older.
     */
    public static String checkHistoryDate(String folder, Date date) {
        // "0" is returned when there is no store, when the folder cannot be opened, and on any
        // error.
        if (LoginEnvironment.getInstance().store == null) return "0";
        try {
            IMAPFolder imapFolder = openFolder(folder, Folder.READ_ONLY);
            if (imapFolder == null) return "0";
            if (imapFolder.getMessageCount() <= 0) return "2";
            // Message number 1 is the oldest in the folder. Older mail exists if it was received
            // before date, and a missing date on either side also answers "1".
            Message first = imapFolder.getMessage(1);
            Date firstDate = first.getReceivedDate() != null ? first.getReceivedDate() : first.getSentDate();
            if (date == null || firstDate == null || firstDate.before(date)) return "1";
            return "2";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Stores and returns the page of older mails that follows the first `offset` mails of the
     * folder (newest first).
     */
    public static ArrayList<EmailMessageModel> checkEMailHistory(String folder, int offset) {
        ArrayList<EmailMessageModel> result = new ArrayList<EmailMessageModel>();
        try {
            IMAPFolder imapFolder = openFolder(folder, Folder.READ_ONLY);
            if (imapFolder == null) return result;
            int count = imapFolder.getMessageCount();
            // Example: count 95 and offset 20 give end 75 and the page 56..75. An offset of count
            // or more returns an empty list, and a negative offset counts as 0.
            int end = count - Math.max(0, offset);
            if (end < 1) return result;
            int start = Math.max(1, end - PAGE_SIZE + 1);
            Message[] messages = imapFolder.getMessages(start, end);
            prefetch(imapFolder, messages);
            // Stored UIDs are skipped, so the returned page can hold fewer than PAGE_SIZE mails.
            Set<Long> known = localUids(folder);
            for (int i = messages.length - 1; i >= 0; i--) {
                try {
                    long uid = imapFolder.getUID(messages[i]);
                    if (known.contains(uid)) continue;
                    result.add(updateEmailModel(null, uid, folder, messages[i], true, false));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches new mails of a folder, copies read state from the server onto the stored mails and
     * drops stored mails deleted on the server; the list is then told to reload from the database.
     */
    public static void getNewAndSynEmail(String folder) throws Exception {
        // New mails are stored first, so they are in the local list read below and their flags are
        // compared too.
        ArrayList<EmailMessageModel> newMails = getEmailByMailbox(folder, false);
        IMAPFolder imapFolder = openFolder(folder, Folder.READ_ONLY);
        if (imapFolder == null) return;
        boolean changed = !newMails.isEmpty();
        List<EmailMessageModel> locals = EmailUtil.getAllEmailByFolder(folder);
        if (locals != null && !locals.isEmpty()) {
            long[] uids = new long[locals.size()];
            for (int i = 0; i < uids.length; i++) uids[i] = locals.get(i).getUID();
            // getMessagesByUID returns an array in the same order as uids, with null for UIDs the
            // server no longer has. The null checks and the byUid map rely on that.
            Message[] messages = imapFolder.getMessagesByUID(uids);
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.FLAGS);
            List<Message> existing = new ArrayList<Message>();
            for (Message m : messages) if (m != null) existing.add(m);
            // Flags are fetched in one request, and only for messages still on the server.
            imapFolder.fetch(existing.toArray(new Message[0]), fp);
            Map<Long, Message> byUid = new HashMap<Long, Message>();
            for (int i = 0; i < messages.length; i++) {
                if (messages[i] != null) byUid.put(uids[i], messages[i]);
            }
            for (EmailMessageModel local : locals) {
                // Local drafts are skipped, so a draft whose UID is not on the server is not
                // deleted.
                if (local.getIsLoacalDraft() != null && local.getIsLoacalDraft()) continue;
                Message m = byUid.get(local.getUID());
                // The server no longer has this UID, so the stored row is removed.
                if (m == null) {
                    local.delete();
                    changed = true;
                    continue;
                }
                // The database is written only when the read state differs.
                boolean isNew = !m.getFlags().contains(Flags.Flag.SEEN);
                if (local.isNews() != isNew) {
                    local.setNews(isNew);
                    local.save();
                    changed = true;
                }
            }
        }
        if (changed) {
            showFromDb(folder);
        }
    }

    /**
     * Searches a folder on the server for mails from/to/about keyword (searchModel, see
     * SEARCH_*); each hit is stored, shown in the list and returned.
     */
    public static List<EmailMessageModel> searchInServer(String folder, String keyword, int searchModel) throws Exception {
        List<EmailMessageModel> result = new ArrayList<EmailMessageModel>();
        if (TextUtils.isEmpty(keyword)) return result;
        IMAPFolder imapFolder = openFolder(folder, Folder.READ_ONLY);
        if (imapFolder == null) return result;
        SearchTerm term;
        // Any searchModel other than 0, 1 or 2 matches sender, recipient or subject.
        switch (searchModel) {
            case SEARCH_FROM:
                term = new FromStringTerm(keyword);
                break;
            case SEARCH_TO:
                term = new RecipientStringTerm(Message.RecipientType.TO, keyword);
                break;
            case SEARCH_SUBJECT:
                term = new SubjectTerm(keyword);
                break;
            default:
                term = new OrTerm(new SearchTerm[] {
                        new FromStringTerm(keyword),
                        new RecipientStringTerm(Message.RecipientType.TO, keyword),
                        new SubjectTerm(keyword)
                });
                break;
        }
        if (folder.contains("未读")) {
            // For names containing 未读, the server search is narrowed to mails without the SEEN
            // flag.
            term = new AndTerm(term, new FlagTerm(new Flags(Flags.Flag.SEEN), false));
        }
        Message[] messages = imapFolder.search(term);
        if (messages == null) return result;
        prefetch(imapFolder, messages);
        // Hits are taken from the end of the result array and capped at PAGE_SIZE * 5 = 100. Each
        // is stored as a search result and broadcast on its own, so the list grows while the loop
        // runs.
        for (int i = messages.length - 1; i >= 0 && result.size() < PAGE_SIZE * 5; i--) {
            try {
                long uid = imapFolder.getUID(messages[i]);
                EmailMessageModel model = updateEmailModel(null, uid, folder, messages[i], true, true);
                result.add(model);
                ArrayList<EmailMessageModel> data = new ArrayList<EmailMessageModel>();
                data.add(model);
                Intent intent = new Intent(EmailDatailActivity.EMAIL_DATA_CHANGE);
                intent.putExtra("data", data);
                BaseApplication.Instance.sendLocalBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The unread mails in the inbox of an account's store (the store is closed afterwards when it
     * is not the signed-in one).
     */
    public static List<MailReceiver> checkUnseenEMail(Store store, String account) throws Exception {
        List<MailReceiver> result = new ArrayList<MailReceiver>();
        if (store == null) return result;
        if (!store.isConnected()) store.connect();
        // The inbox name is looked up for the given account rather than the signed-in one, so
        // stores of other accounts work as well.
        Folder folder = store.getFolder(EmailUtil.getFolderName(account, "收件箱"));
        boolean opened = false;
        try {
            if (!folder.isOpen()) {
                folder.open(Folder.READ_ONLY);
                opened = true;
            }
            Message[] messages = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
            if (messages == null) return result;
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            fp.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(messages, fp);
            for (Message m : messages) {
                // A folder without UID support uses the message number as the id.
                long uid = folder instanceof UIDFolder ? ((UIDFolder) folder).getUID(m) : m.getMessageNumber();
                Date received = m.getReceivedDate() != null ? m.getReceivedDate() : m.getSentDate();
                result.add(new MailReceiver(uid, m.getMessageNumber(), received, m.getSubject(), addressesToString(m.getFrom())));
            }
        } finally {
            // Cleanup runs only for a store other than the one LoginEnvironment holds, so the
            // shared connection stays open. The folder is closed only if it was opened here.
            if (store != LoginEnvironment.getInstance().store) {
                try {
                    if (opened) folder.close(false);
                } catch (Exception ignore) {
                }
                try {
                    store.close();
                } catch (Exception ignore) {
                }
            }
        }
        return result;
    }
}
