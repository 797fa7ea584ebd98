/*
 * Sends e-mail through SMTP using one JavaMail session per Mailer, built from the _SMTP_HOST and
 * _SMTP_PORT settings when the Mailer is created. Both public methods lead to send, which builds
 * either a single UTF-8 text body or a plain/HTML alternative pair. Any MessagingException is
 * turned into a boolean result and an error shown in the message area.
 */
package lorlaRex.feedback;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import lorlaRex.utils.Utils;

/**
 * Sends feedback e-mails over SMTP, to the server named by the _SMTP_HOST and _SMTP_PORT
 * properties.
 */
public class Mailer {
    /**
     * Built once in the constructor and shared by every message this Mailer sends, so settings
     * changed later take effect only in a new Mailer.
     */
    private Session session;

    public Mailer() {
        Properties props = new Properties();
        props.put("mail.smtp.host", Utils.getProperty("_SMTP_HOST", "localhost"));
        // The port is stored as a String because Properties.getProperty returns null for a value
        // that is not a String, so an Integer value here would not be read.
        props.put("mail.smtp.port", Integer.toString(Utils.getProperty("_SMTP_PORT", 25)));
        session = Session.getInstance(props);
    }

    /**
     * The first part is sent as text/plain and a second, when given, as its text/html
     * alternative. The reason for a failure goes to the message area.
     */
    public boolean sendMultipartMessage(String to, String from, String subject, ArrayList<String> parts) {
        try {
            send(to, from, subject, parts);
            return true;
        } catch (MessagingException e) {
            // Only MessagingException is caught and reported here; the exception text is converted
            // to HTML before it is shown.
            Utils.MessagePanel.displayError("E-mail to " + to + " failed: " + Utils.TextToHtml(e.toString()));
            return false;
        }
    }

    /**
     * A one-element list takes the plain-text branch of send.
     */
    public boolean sendMessage(String to, String from, String subject, String text) {
        ArrayList<String> parts = new ArrayList<String>();
        parts.add(text);
        return sendMultipartMessage(to, from, subject, parts);
    }

    private void send(String to, String from, String subject, ArrayList<String> parts) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
        // The list must hold at least one string. With one string the message body is plain text;
        // any strings after the second are never sent.
        if (parts.size() < 2) {
            message.setText(parts.get(0), "UTF-8");
        } else {
            // In a multipart/alternative message the plain part goes first and the HTML part last,
            // because mail readers prefer the last part they can display.
            MimeMultipart alternative = new MimeMultipart("alternative");
            MimeBodyPart plain = new MimeBodyPart();
            plain.setText(parts.get(0), "UTF-8");
            alternative.addBodyPart(plain);
            MimeBodyPart html = new MimeBodyPart();
            html.setText(parts.get(1), "UTF-8", "html");
            alternative.addBodyPart(html);
            message.setContent(alternative);
        }
        // Transport.send connects with this session's host and port, sends the message and closes
        // the connection. It throws MessagingException on failure.
        Transport.send(message);
    }
}
