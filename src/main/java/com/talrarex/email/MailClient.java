package com.talrarex.email;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.logging.LoggerOutputStream;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends mail over SMTP and reads a POP3 inbox through one session per instance. The class is its
 * own Authenticator, so the session always authenticates with the credentials fixed in the
 * constructor.
 */
public class MailClient extends Authenticator {
    public static Logger log = LoggerFactory.getLogger(MailClient.class);
    /**
     * Bit flag for {@link MailClient#checkInbox(int)} method
     * When used the contents of each message is written to the log
     */
    public static final int SHOW_MESSAGES = 1;
    /**
     * Bit flag for {@link MailClient#checkInbox(int)} method
     * When used each message is deleted directly from mailbox
     */
    public static final int CLEAR_MESSAGES = 2;
    /**
     * Bit flag for {@link MailClient#checkInbox(int)} method
     * Combination of {@link MailClient#SHOW_MESSAGES} and {@link MailClient#CLEAR_MESSAGES} flags
     */
    public static final int SHOW_AND_CLEAR = SHOW_MESSAGES | CLEAR_MESSAGES;

    /**
     * Read once when the class loads. DefaultMailSession uses this field. The constructor below
     * rereads the parameter instead.
     */
    public static final String TIMEOUT = SystemProperties
            .getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_TIMEOUT)
            .toString();

    protected String from;
    private String sSourceAddress;
    protected Session session;
    protected PasswordAuthentication authentication;
    protected String Email;
    /**
     * This is the number of send attempts, not retries. A value of 0 or less sends nothing and
     * raises no error.
     */
    protected Integer tryCount = 6;//default is 6

    public MailClient(String user, String password, String host) {
        // The SMTP user equals user and both hosts equal host. Port 25, with no auth, SSL,
        // STARTTLS or caller debug. The sender address is user@host.
        this(user, user, password, host, host, "25", "false", false, user + '@' + host, "false", "false");
    }

    public MailClient(String user,
                      String smtpuser,
                      String password,
                      String host,
                      String outhost,
                      String sSMTPPort,
                      String sSMTPAuth,
                      boolean debug,
                      String sEmail,
                      String sUseSsl,
                      String sStartTls) {

        // from is used only in log lines. The From header is built from Email.
        from = user + '@' + host;
        Email = sEmail;
        log.debug(Email + " " + user + " " + smtpuser + " " + host + " " + outhost + " " + from + " " + debug + " " + sSMTPPort);
        // A null or empty SMTP user falls back to user, so the null check below fails only when
        // user was null too.
        if (smtpuser == null || smtpuser.compareToIgnoreCase("") == 0) {
            smtpuser = user;
        }

        // The credentials are fixed here. getPasswordAuthentication returns this same object for
        // every request.
        authentication = new PasswordAuthentication(smtpuser, password);

        Properties props = new Properties();

        // When no SMTP user is available, session stays null and the simple sendMessage only logs
        // a warning.
        if (smtpuser != null) {
            props.put("mail.user", smtpuser);
            props.put("mail.password", password);
            props.put("mail.host", outhost);

            props.put("mail.smtp.submitter", Email);

            props.put("mail.debug", debug ? "true" : "false");

            props.put("mail.store.protocol", "pop3");
            props.put("mail.transport.protocol", "smtp");
            props.put("mail.smtp.port", sSMTPPort);
            props.put("mail.pop.port", "110");

            // The timeout is reread for each instance, unlike the static TIMEOUT.
            String timeout = SystemProperties
                    .getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_TIMEOUT)
                    .toString();

            props.put("mail.smtp.connectiontimeout", timeout);
            props.put("mail.smtp.timeout", timeout);

            // STARTTLS and SSL apply only with auth on. sSMTPAuth, sUseSsl and sStartTls must be
            // non-null.
            if (sSMTPAuth.compareToIgnoreCase("true") == 0) {
                props.put("mail.smtp.auth", "true");
                if (sUseSsl.compareToIgnoreCase("true") == 0) {
                    props.put("mail.smtp.socketFactory.port", sSMTPPort);
                    props.put("mail.smtp.socketFactory.class",
                            "javax.net.ssl.SSLSocketFactory");
                    props.put("mail.smtp.socketFactory.fallback", "false");
                }
                if (sStartTls.compareToIgnoreCase("true") == 0) {
                    props.put("mail.smtp.starttls.enable", "true");
                }
            }

            // Session.getInstance builds a new session each time, so instances share no settings.
            session = Session.getInstance(props, this);

            boolean forcedDebug = SystemProperties
                    .getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_DEBUG);
            // The system debug parameter forces debug output even when the caller passed false.
            if (debug || forcedDebug) {
                session.setDebugOut(new PrintStream(new LoggerOutputStream(log)));
                session.setDebug(true);
            }
        }
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return authentication;
    }

    public void sendMessage(String to, String subject, String content, boolean html)
        throws MessagingException, UnsupportedEncodingException {
        this.sendMessage(new String[] {to}, null, null, subject, content, html);
    }

    /**
     * Sends an email message
     * 
     * @param to recipients to be placed on [To:] address list - required param
     * @param cc optional recipients to be placed on [Cc:] address list
     * @param bcc optional recipients to be placed on [Bcc:] address list
     * @param subject - required
     * @param content - required
     * @param html true to use HTML text part false to use regular text part
     * @throws MessagingException
     * @throws UnsupportedEncodingException
     */
    public void sendMessage(String to[], String[] cc, String[] bcc, String subject, String content, boolean html)
            throws MessagingException, UnsupportedEncodingException {
        // Without a session nothing is sent and no exception is thrown. A warning is logged.
        if (session != null) {
            log.debug("SENDING message from " + Email + " to " + Arrays.toString(to));
            log.debug("SENDING copy to " + Arrays.toString(cc));
            log.debug("SENDING as hidden copy to " + Arrays.toString(bcc));            
            MimeMessage msg = new MimeMessage(session);
            if (html) {
                msg.setContent(content, "text/html; charset=UTF-8");
            } else {
                msg.setText(content);
            }

            // A blank source address leaves the From header as the bare address. Otherwise it
            // becomes the display name.
            if (StringUtils.isBlank(sSourceAddress)) {
                msg.setFrom(new InternetAddress(Email));
            } else {
                msg.setFrom(new InternetAddress(Email, sSourceAddress));
            }

            addRecipients(msg, Message.RecipientType.TO, to);
            addRecipients(msg, Message.RecipientType.CC, cc);
            addRecipients(msg, Message.RecipientType.BCC, bcc); 
            
            msg.setSubject(subject, "UTF-8");
            msg.setSentDate(new Date());            
            // Up to tryCount attempts, with a random 4 to 13 second pause between them and none
            // after the last. With the default 6, the five pauses add 20 to 65 seconds before the
            // final failure.
            for (int i = 0; i < tryCount; i++) {
                try {
                    Transport.send(msg);
                    break;
                } catch (MessagingException me) {
                    log.error(me.getMessage(), me);
                    if(i < tryCount - 1) {
                        Random random = new Random();
                        try {
                            int waitTime = random.nextInt(10) + 4;//wait between 4 and 13 seconds
                            TimeUnit.SECONDS.sleep(waitTime);
                        } catch (InterruptedException ie) {
                            log.error(ie.getMessage(), ie);
                            Thread.currentThread().interrupt();
                            i = tryCount - 1;
                        }
                    } else {
                        log.error("Failed to send message from: " + from + " to: " + Arrays.toString(to) + " in " + tryCount + " attempts.");
                    }
                    // After the last attempt, the cause is only logged above and a generic
                    // exception is thrown instead.
                    if(i == tryCount - 1) {
                        throw new MessagingException("Failed to send message due to the attempt limit.");
                    }
                }
            }
        } else {
            log.warn("Session is null. Can't send email to:" + Arrays.toString(to));
        }
    }

    /**
     * Sends a plain text email message with file attachements.
     * 
     * @param to
     * @param subject
     * @param content
     * @param asFilePaths fullpaths of files that will be send as attachments in the email message
     * @param asFileNames names of the files that will be displayed in email message for attachments
     * @throws MessagingException
     */
    public void sendMessage(String to, String subject, String content, 
        final String asFilePaths[], final String asFileNames[]) throws MessagingException {
        sendMessage(to, subject, content, asFilePaths, asFileNames, false);
    }
    /**
     * Sends an html or plain text email message with file attachements.
     * 
     * @param to
     * @param subject
     * @param content
     * @param asFilePaths fullpaths of files that will be send as attachments in the email message
     * @param asFileNames names of the files that will be displayed in email message for attachments
     * @param isHtml used to pick content of email message: false causes a text version to be printed
     * @throws MessagingException
     */
    public void sendMessage(String to, String subject, String content, 
        final String asFilePaths[], final String asFileNames[], boolean isHtml) throws MessagingException {
        sendMessage(new String[] {to}, null, null, subject, content, asFilePaths, asFileNames, isHtml);
    }

    /**
     * Sends an html or plain text email message with file attachements
     * 
     * @param to recipients to be placed on [To:] address list - required param
     * @param cc optional recipients to be placed on [Cc:] address list
     * @param bcc optional recipients to be placed on [Bcc:] address list
     * @param subject
     * @param content
     * @param asFilePaths fullpaths of files that will be send as attachments in the email message
     * @param asFileNames names of the files that will be displayed in email message for attachments
     * @param isHtml used to pick content of email message: false causes a text version to be printed
     * @throws MessagingException
     */
    public void sendMessage(String to[], String[] cc, String[] bcc, String subject, String content, 
        final String asFilePaths[], final String asFileNames[], boolean isHtml) throws MessagingException {
        // A single attempt with no retry loop. Any failure from Transport.send reaches the caller
        // at once.
        log.debug("SENDING2 message from " + Email + " to " + Arrays.toString(to));
        log.debug("SENDING2 copy to " + Arrays.toString(cc));
        log.debug("SENDING2 as hidden copy to " + Arrays.toString(bcc));
        MimeMessage msg = new MimeMessage(session);
        addRecipients(msg, Message.RecipientType.TO, to);
        addRecipients(msg, Message.RecipientType.CC, cc);
        addRecipients(msg, Message.RecipientType.BCC, bcc);
        msg.setSubject(subject, "UTF-8");

        BodyPart messageBodyPart = new MimeBodyPart();
        if (isHtml) {
            messageBodyPart.setContent(content, "text/html; charset=UTF-8");
        } else {
            messageBodyPart.setText(content);
        }

        Multipart multipart = new MimeMultipart();

        multipart.addBodyPart(messageBodyPart);

        // asFilePaths must be non-null, and asFileNames at least as long. Names pair with paths by
        // index, so path 2 is shown under name 2.
        for (int i = 0; i < asFilePaths.length; i++) {
            messageBodyPart = new MimeBodyPart();
            DataSource source = new FileDataSource(asFilePaths[i]);
            messageBodyPart.setDataHandler(new DataHandler(source));
            messageBodyPart.setFileName(asFileNames[i]);
            multipart.addBodyPart(messageBodyPart);
        }
        
        try {
            if (StringUtils.isBlank(sSourceAddress)) {            
                msg.setFrom(new InternetAddress(Email));
            } else {
                msg.setFrom(new InternetAddress(Email, sSourceAddress));
            }
        }
        catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }

        msg.setContent(multipart);
        msg.setSentDate(new Date());
        Transport.send(msg);
    }

    /**
     * Add recipient array to mime message
     * 
     * @param msg {@link MimeMessage}
     * @param recipientType {@link Message.RecipientType}
     * @param values array of email addresses to be set as recipients for {@link Message}
     * @throws MessagingException
     */
    private void addRecipients(MimeMessage msg, Message.RecipientType recipientType, String[] values) throws MessagingException {
        // A null array adds nothing. Each entry may hold several comma-separated addresses, which
        // MimeMessage.addRecipients parses.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                msg.addRecipients(recipientType, values[i]);
            }
        }
    }

    /**
     * Sprawdza skrzynke pocztowa. Zawartosc wiadomosci moze byc wyswietlona
     * (flaga SHOW_MESSAGES) i/lub usunieta z jej skrzynki docelowej (flaga
     * CLEAR_MESSAGES). Flagi SHOW_MESSAGES oraz CLEAR_MESSAGES moga zostac
     * polaczone operatorem OR (operator sumy binarnej '|') i przekazane jako
     * jeden parametr.
     */
    public void checkInbox(int mode) throws MessagingException, IOException {
        // A mode of 0 returns before connecting to the store.
        if (mode == 0) {
            return;
        }

        // Other bits are ignored. For example, mode 4 still connects and walks the inbox but
        // neither shows nor deletes anything.
        boolean show = (mode & SHOW_MESSAGES) > 0;
        boolean clear = (mode & CLEAR_MESSAGES) > 0;

        final String action = (show ? "Show" : "") + (show && clear ? " and " : "") + (clear ? "Clear" : "");
        log.debug(action + " INBOX for " + from);

        // Open the mail store

        Store store = session.getStore();
        store.connect();
        Folder inbox = null;
        try {

        // Access the default (top level) folder

        Folder root = store.getDefaultFolder();

        // Access INBOX

        inbox = root.getFolder("inbox");
        // READ_WRITE is required for setting the DELETED flag.
        inbox.open(Folder.READ_WRITE);

        // Access messages in folder

        Message msgs[] = inbox.getMessages();

        if (msgs.length == 0) {
            if (show) {
                log.debug("No messages in inbox");
            }

        }

        // Loop over all of the messages

        for (int i = 0; i < msgs.length; i++) {

            MimeMessage msg = (MimeMessage) msgs[i];

            // Display from and subject

            if (show) {
                // This assumes every message has at least one From address.
                log.debug("    From: " + msg.getFrom()[0]);
                log.debug(" Subject: " + msg.getSubject());
                log.debug(" Content: " + msg.getContent());
            }

            // Mark the message for deletion

            if (clear) {
                // Messages are only marked here. Closing the folder with true removes them.
                msg.setFlag(Flags.Flag.DELETED, true);
            }

        }

        // Delete messages marked for deletion

        inbox.close(true);
        } finally {
            if (inbox != null && inbox.isOpen()) {
                inbox.close(false);
            }
            store.close();
        }
    }

    public void setSourceAddress(String sourceAddress) {
        this.sSourceAddress = sourceAddress;
    }

    public Integer getTryCount() {
        return tryCount;
    }

    /**
     * There is no validation here. With 0 or less, sendMessage sends nothing.
     */
    public void setTryCount(Integer tryCount) {
        this.tryCount = tryCount;
    }

}
