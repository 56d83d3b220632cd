/*
 * Builds and sends one SMTP message from a Settings object. send checks the sender address and
 * turns the settings into JavaMail session properties. It then wraps the bodies and attachments in
 * a MIME tree built by createMultipartContent, adds the From and recipient headers, and passes the
 * finished message to the injected sender. The short send overload delegates with empty CC and BCC
 * lists. Each call builds a new Properties and Session, and the sender is the only field. Checked
 * JavaMail exceptions leave as unchecked wrappers, with authentication failures kept apart from
 * other messaging errors.
 */
package com.backendless.services.mail;

import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;

public class InternalMailService {

    /**
     * Performs the actual delivery; send only builds the message and calls this once at the end.
     */
    private final InternalMailSender transport;

    @Inject
    public InternalMailService(InternalMailSender transport) {
        this.transport = transport;
    }

    public Message send(Settings settings,
                        String subject,
                        String textBody,
                        String htmlBody,
                        List<Attachment> attachments,
                        Collection<String> recipients) {
        // Empty immutable lists make the full overload skip the CC and BCC headers, because it
        // adds them only when non-empty.
        return send(settings, subject, textBody, htmlBody, attachments, recipients, Collections.emptyList(), Collections.emptyList());
    }

    public Message send(Settings settings,
                        String subject,
                        String textBody,
                        String htmlBody,
                        List<Attachment> attachments,
                        Collection<String> recipients,
                        Collection<String> ccRecipients,
                        Collection<String> bccRecipients) {
        // Checked before any session work; a null settings object fails here with a
        // NullPointerException instead.
        if (settings.getSentFromEmail() == null || settings.getSentFromEmail().isEmpty()) {
            throw new IllegalStateException("sentFromEmail should not be null or empty");
        }
        try {
            Properties props = new Properties();
            props.put("mail.transport.protocol", "smtp");
            props.put("mail.smtp.host", settings.getSmtpServer());
            // A non-null password turns on SMTP AUTH even when it is empty; the same null test
            // below picks the session that carries the authenticator.
            if (settings.getPassword() != null) {
                props.put("mail.smtp.auth", "true");
            }

            // The connection timeout covers opening the socket, while the send timeout is used for
            // both socket reads and writes, so one value bounds every server round trip after
            // connecting.
            props.put("mail.smtp.connectiontimeout", settings.getConnectionTimeoutInMillis());
            props.put("mail.smtp.timeout", settings.getSendTimeoutInMillis());
            props.put("mail.smtp.writetimeout", settings.getSendTimeoutInMillis());

            // Protocol matching is exact and case-sensitive: "TLS" enables STARTTLS, "SSL" opens
            // an SSL socket from the start, and any other value, including null or "tls", adds
            // neither property.
            if ("TLS".equals(settings.getProtocol())) {
                props.put("mail.smtp.starttls.enable", "true");
            }
            if ("SSL".equals(settings.getProtocol())) {
                props.put("mail.smtp.ssl.enable", "true");
            }
            // Without a port no port property is set, and JavaMail falls back to its own default.
            if (settings.getSmtpPort() != null) {
                props.put("mail.smtp.port", settings.getSmtpPort());
            }

            // Stored passwords are Base64 text; the authenticator decodes them with the platform
            // default charset each time the session asks for credentials, and an empty password
            // yields a null password in the credentials.
            Authenticator auth = new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    String password = null;
                    if (settings.getPassword() != null && !settings.getPassword().isEmpty()) {
                        password = new String(Base64.decodeBase64(settings.getPassword()));
                    }
                    return new PasswordAuthentication(settings.getUserId(), password);
                }
            };

            // Uses the same null test as the mail.smtp.auth flag, so authentication is requested
            // only when an authenticator is there to answer it.
            Session mailSession = settings.getPassword() == null
                                  ? Session.getInstance(props)
                                  : Session.getInstance(props, auth);

            MimeMessage message = new MimeMessage(mailSession);

            // set header
            message.setHeader("Content-Type", "text/html; charset=UTF-8");

            // The subject is encoded as UTF-8, so non-ASCII subjects are written as encoded words.
            message.setSubject(subject, "utf-8");

            MimeMultipart multipart = createMultipartContent(textBody, htmlBody, attachments);

            message.setContent(multipart);
            try {
                // The display name is encoded as UTF-8, and a null name gives a bare address; the
                // encoding exception is wrapped because this method declares no checked
                // exceptions.
                message.setFrom(new InternetAddress(settings.getSentFromEmail(), settings.getSentFrom(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                throw new UncheckedIOException(e);
            }
            // A collection's toString gives "[a@x, b@y]"; stripping the brackets leaves "a@x,
            // b@y", which InternetAddress.parse splits on the commas into separate addresses.
            message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients.toString().replace("[", "").replace("]", "")));

            // CC and BCC are added only for non-empty lists; a null list throws a
            // NullPointerException here.
            if (!ccRecipients.isEmpty()) {
                message.addRecipients(Message.RecipientType.CC, InternetAddress.parse(ccRecipients.toString().replace("[", "").replace("]", "")));
            }

            if (!bccRecipients.isEmpty()) {
                message.addRecipients(Message.RecipientType.BCC, InternetAddress.parse(bccRecipients.toString().replace("[", "").replace("]", "")));
            }

            // The message is returned only after the sender accepts it, so callers get the exact
            // object that was sent.
            transport.send(message);
            return message;
        } catch (AuthenticationFailedException e) {
            throw new AuthenticationFailedUncheckedException(e);
        } catch (MessagingException e) {
            throw new MessagingUncheckedException(e);
        }
    }

    /**
     * Builds a multipart/mixed root. When either body is present, its first part is a nested
     * multipart/alternative holding the plain text before the HTML, since MIME treats the last
     * alternative as the preferred one. Attachments follow as sibling parts. With no bodies and no
     * attachments the root is an empty mixed multipart, and a null attachments list throws a
     * NullPointerException.
     */
    @NotNull
    private MimeMultipart createMultipartContent(String textBody,
                                                 String htmlBody,
                                                 List<Attachment> attachments) throws MessagingException {
        MimeMultipart mainMultipart = new MimeMultipart("mixed");

        if (textBody != null || htmlBody != null) {
            MimeMultipart htmlAndTextMultipart = new MimeMultipart("alternative");
            MimeBodyPart htmlAndTextBodyPart = new MimeBodyPart();
            htmlAndTextBodyPart.setContent(htmlAndTextMultipart);
            mainMultipart.addBodyPart(htmlAndTextBodyPart);

            if (textBody != null) {
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setContent(textBody, "text/plain; charset=utf-8");
                htmlAndTextMultipart.addBodyPart(textPart);
            }

            if (htmlBody != null) {
                MimeBodyPart htmlPart = new MimeBodyPart();
                htmlPart.setContent(htmlBody, "text/html; charset=utf-8");
                htmlAndTextMultipart.addBodyPart(htmlPart);
            }
        }

        for (Attachment attachment : attachments) {
            MimeBodyPart attachmentPart = new MimeBodyPart();
            attachmentPart.setFileName(attachment.name);
            // Suffix tests are case-sensitive. Names ending in .txt become UTF-8 text/plain, and
            // names ending in .html or .htm become UTF-8 text/html, overriding the attachment's
            // own content type. A name such as "a.TXT" falls through to the declared contentType.
            if (attachment.name.endsWith(".html") || attachment.name.endsWith(".htm") || attachment.name.endsWith(".txt")) {
                attachmentPart.setContent(attachment.data, attachment.name.endsWith(".txt") ? "text/plain; charset=utf-8" : "text/html; charset=utf-8");
            } else {
                attachmentPart.setContent(attachment.data, attachment.contentType);
            }
            mainMultipart.addBodyPart(attachmentPart);
        }
        return mainMultipart;
    }
}
