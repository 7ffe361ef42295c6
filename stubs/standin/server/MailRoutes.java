/*
 * Stand-in for the enterprise mail service (not the real one): a real IMAP (over TLS) and SMTP server on loopback,
 * GreenMail, holding the mailboxes of stubs/standin/data/mail.json, plus the two HTTP calls the mail screens make:
 * the enterprise mail-server lookup (UAM api/v1/email/server_config) and the mail address book (UAM mail/maillist,
 * mail/savemail).
 * The mailboxes are those of the users of users.json (their email and password); mail.json gives the folders and mails.
 * IMAP is served over TLS (a relay in front of GreenMail's plain IMAP), with a key made on first start (keytool) whose
 * certificate is added to this JVM's trusted certificates, as a device would have its mail server's certificate
 * installed. The app is pointed at host()/imapPort/smtpPort through
 * its own mail server setting.
 */
package standin.server;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class MailRoutes {
    static final String PASSWORD = "changeit";

    /** The running mail server of this stand-in. */
    public static GreenMail mail;
    public static int imapPort;
    public static int smtpPort;
    /** The contents of mail.json. */
    public static JSONObject data;
    /** The users of users.json. */
    public static JSONArray users;

    public static String host() {
        return "127.0.0.1";
    }

    public static void register(StandInServer server) throws Exception {
        try {
            start();
        } catch (Exception e) {
            // the other areas' routes still work without the mail server
            e.printStackTrace();
        }
        server.route("GET", "/uam/api/v1/email/server_config", ex -> ex.dataResult(true, "", new JSONObject()
                .put("emailName", domain())
                .put("receiveHost", host()).put("receivePort", String.valueOf(imapPort))
                .put("sendHost", host()).put("sendPort", String.valueOf(smtpPort))));
        JSONArray book = server.state("mail.addressBook", new JSONArray());
        synchronized (book) {
            boolean fresh = book.length() == 0;
            for (int i = 0; fresh && i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!user.optString("email").isEmpty())
                    book.put(new JSONObject().put("mailId", String.valueOf(i + 1)).put("mailName", user.optString("name"))
                            .put("emailAccount", user.getString("email")).put("status", "1").put("updateTime", ""));
            }
        }
        // the address book: {"data": "<JSON text of {mailList: [...]}>"}, filtered by keyword on name or address
        server.route("POST", "/uam/mail/maillist", ex -> {
            String keyword = ex.form("keyword");
            JSONArray list = new JSONArray();
            synchronized (book) {
                for (int i = 0; i < book.length(); i++) {
                    JSONObject entry = book.getJSONObject(i);
                    if (keyword == null || keyword.isEmpty() || entry.getString("emailAccount").contains(keyword)
                            || entry.getString("mailName").contains(keyword))
                        list.put(entry);
                }
            }
            ex.json(200, new JSONObject().put("data", new JSONObject().put("mailList", list).toString()));
        });
        // adds an address book entry, or renames the one of the same address
        server.route("POST", "/uam/mail/savemail", ex -> {
            String email = ex.form("emailAccount");
            if (email == null || email.isEmpty()) {
                ex.dataResult(false, "emailAccount missing", null);
                return;
            }
            JSONObject entry = null;
            synchronized (book) {
                for (int i = 0; i < book.length() && entry == null; i++)
                    if (book.getJSONObject(i).getString("emailAccount").equalsIgnoreCase(email))
                        entry = book.getJSONObject(i);
                if (entry == null) {
                    entry = new JSONObject().put("mailId", String.valueOf(book.length() + 1)).put("emailAccount", email).put("status", "1");
                    book.put(entry);
                }
                entry.put("mailName", ex.form("mailName") == null ? "" : ex.form("mailName"))
                        .put("updateTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            }
            ex.dataResult(true, "", entry);
        });
    }

    static synchronized void start() throws Exception {
        if (mail != null)
            return;
        data = new JSONObject(StandInServer.readData("mail.json"));
        users = new JSONObject(StandInServer.readData("users.json")).getJSONArray("users");
        File keys = ownKey();
        mail = new GreenMail(new ServerSetup[]{new ServerSetup(0, host(), ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(0, host(), ServerSetup.PROTOCOL_SMTP)});
        mail.start();
        imapPort = tlsRelay(keys, mail.getImap().getPort());
        smtpPort = mail.getSmtp().getPort();
        JSONArray folders = data.getJSONArray("folders");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.optString("email").isEmpty())
                continue;
            GreenMailUser account = mail.setUser(user.getString("email"), user.getString("email"), user.getString("password"));
            for (int f = 0; f < folders.length(); f++) {
                // made and subscribed, as a mail server does for its standard folders
                mail.getManagers().getImapHostManager().createMailbox(account, folders.getString(f));
                mail.getManagers().getImapHostManager().subscribe(account, folders.getString(f));
            }
        }
        seed();
    }

    static void seed() throws Exception {
        JSONArray mails = data.getJSONArray("mails");
        for (int i = 0; i < mails.length(); i++)
            deliver(mails.getJSONObject(i));
    }

    /** Puts every mailbox back as at start: the mails of mail.json only, the passwords of users.json. */
    public static synchronized void reset() throws Exception {
        mail.purgeEmailFromAllMailboxes();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.optString("email").isEmpty())
                mail.getUserManager().getUserByEmail(user.getString("email")).setPassword(user.getString("password"));
        }
        seed();
    }

    /** The mail address of a user of users.json (by loginId), or the text itself when it is an address. */
    public static String emailOf(String loginId) throws Exception {
        for (int i = 0; i < users.length() && !loginId.contains("@"); i++)
            if (loginId.equals(users.getJSONObject(i).optString("loginId")))
                return users.getJSONObject(i).optString("email");
        return loginId;
    }

    /** The mail domain: that of the first user with an address. */
    static String domain() throws Exception {
        for (int i = 0; i < users.length(); i++) {
            String email = users.getJSONObject(i).optString("email");
            if (email.contains("@"))
                return email.substring(email.indexOf('@') + 1);
        }
        return "";
    }

    /**
     * Puts a mail of mail.json form ({from, to, subject, html, attachment:{name, text}}) into the inbox of "to";
     * an optional daysAgo dates it (sent and received) that many days back.
     */
    public static void deliver(JSONObject spec) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(emailOf(spec.getString("from"))));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailOf(spec.getString("to"))));
        message.setSubject(spec.getString("subject"), "UTF-8");
        Date date = new Date(System.currentTimeMillis() - spec.optLong("daysAgo", 0) * 86400000L);
        message.setSentDate(date);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(spec.optString("html", ""), "text/html; charset=UTF-8");
        multipart.addBodyPart(body);
        JSONObject attachment = spec.optJSONObject("attachment");
        if (attachment != null) {
            MimeBodyPart file = new MimeBodyPart();
            file.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment.getString("text").getBytes("UTF-8"), "text/plain")));
            file.setFileName(attachment.getString("name"));
            file.setDisposition(MimeBodyPart.ATTACHMENT);
            multipart.addBodyPart(file);
        }
        message.setContent(multipart);
        message.saveChanges();
        GreenMailUser user = mail.getUserManager().getUserByEmail(emailOf(spec.getString("to")));
        if (spec.has("daysAgo"))
            mail.getManagers().getImapHostManager().getInbox(user).appendMessage(message, new javax.mail.Flags(), date);
        else
            user.deliver(message);
    }

    /**
     * IMAP over TLS: a TLS port that relays each connection to GreenMail's plain IMAP port (GreenMail's own TLS
     * asks for cipher suites that the TLS provider Robolectric puts first refuses). Returns the TLS port.
     */
    static int tlsRelay(File keys, final int plainPort) throws Exception {
        KeyStore own = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            own.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(own, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        final ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName(host()));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    Socket plain = new Socket(host(), plainPort);
                    pump(client, plain, true);
                    pump(plain, client, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "standin-mail-tls");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    static void pump(final Socket from, final Socket to, final boolean fromClient) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                if (fromClient)
                    commands(new BufferedInputStream(in), new BufferedOutputStream(out));
                else
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
            } catch (Exception ignored) {
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                }
            }
        }, "standin-mail-relay");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The client's IMAP commands, line by line (a literal's bytes as they are). While the mailbox in use was opened
     * read-only (EXAMINE), a FETCH of BODY[...] goes on as BODY.PEEK[...]: a real server keeps the flags of a read-only
     * mailbox, where GreenMail sets \Seen on every body it hands out.
     */
    static void commands(InputStream in, OutputStream out) throws IOException {
        Pattern command = Pattern.compile("\\S+ (UID )?(FETCH|SELECT|EXAMINE) .*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Pattern literal = Pattern.compile("\\{(\\d+)\\+?\\}\r\n$");
        boolean readOnly = false;
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) >= 0; ) {
            line.append((char) b);
            if (b != '\n')
                continue;
            String text = line.toString();
            line.setLength(0);
            Matcher m = command.matcher(text);
            if (m.matches() && !m.group(2).equalsIgnoreCase("FETCH"))
                readOnly = m.group(2).equalsIgnoreCase("EXAMINE");
            else if (m.matches() && readOnly)
                text = text.replaceAll("(?i)BODY\\[", "BODY.PEEK[");
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            m = literal.matcher(text);
            for (long n = m.find() ? Long.parseLong(m.group(1)) : 0; n > 0; n--)
                out.write(in.read());
        }
    }

    /**
     * Makes the IMAP server's TLS key (once per JVM) and trusts its certificate beside the JDK's own authorities.
     */
    static File ownKey() throws Exception {
        if (System.getProperty("standin.mail.keys") != null)
            return new File(System.getProperty("standin.mail.keys"));
        File dir = Files.createTempDirectory("standin-mail").toFile();
        File keys = new File(dir, "mail.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "mail", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + host(), "-ext", "SAN=ip:" + host() + ",dns:localhost", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        if (keytool.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        KeyStore own = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            own.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            KeyStore authorities = KeyStore.getInstance("JKS");
            authorities.load(in, PASSWORD.toCharArray());
            for (String alias : java.util.Collections.list(authorities.aliases()))
                if (authorities.isCertificateEntry(alias))
                    trust.setCertificateEntry(alias, authorities.getCertificate(alias));
        } catch (Exception e) {
            e.printStackTrace();
        }
        trust.setCertificateEntry("standin-mail", own.getCertificate("mail"));
        File trustFile = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("standin.mail.keys", keys.getPath());
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return keys;
    }
}
