/*
 * Sends a verification code as a plain-text message over SMTP. Each call builds its own mail
 * session from the host and port constants and blocks until sending ends.
 */
package quasanix.deviceinfo.utils;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailUtils {

    /** The SMTP server that sends the codes: system properties quasanix.smtp.host and quasanix.smtp.port. */
    public static final String SMTP_HOST = System.getProperty("quasanix.smtp.host", "localhost");
    /**
     * Both values are read once when the class loads, so setting the property later has no effect.
     */
    public static final String SMTP_PORT = System.getProperty("quasanix.smtp.port", "25");
    private static final String FROM = "noreply@deviceinfo.quasanix";

    /**
     * 发送验证码邮件，阻塞调用，只能在子线程使用
     */
    public static void sendMail(String to, String code) {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", SMTP_HOST);
        properties.put("mail.smtp.port", SMTP_PORT);
        // getInstance, unlike getDefaultInstance, makes a new session on every call, so these
        // properties are not shared.
        Session session = Session.getInstance(properties);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(FROM));
            // A malformed recipient makes InternetAddress throw AddressException, which is a
            // MessagingException and is caught below.
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject("Verification code");
            message.setText("Your verification code is " + code);
            Transport.send(message);
        } catch (MessagingException e) {
            // The caller gets no signal when sending fails; the exception is only printed.
            e.printStackTrace();
        }
    }
}
