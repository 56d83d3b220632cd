/*
 * Emails operational alerts to the recipients listed in the notification configuration, as plain
 * text or HTML. Each send logs the subject and body, reads the recipient list again, and skips
 * sending with a warning when that list is null or empty. Exception reports come from makeBody,
 * which puts the local address, time and message before any extra parts and the stack trace. Their
 * subject is prefixed with the server's public HTTP address. SMTP settings take server,
 * credentials and sender name from the notification config, and sender email and timeouts from the
 * injected mail service config.
 */
package com.backendless.notification;

import com.backendless.config.MailServiceConfig;
import com.backendless.config.NotificationConfig;
import com.backendless.config.ServerConfig;
import com.backendless.services.mail.Attachment;
import com.backendless.services.mail.InternalMailService;
import com.backendless.services.mail.Settings;
import com.backendless.util.DateUtil;
import com.backendless.util.ErrorHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalNotificationService
    {

    /**
     * Pattern for the Time line in makeBody, shared by every instance.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SS z" );
    private static final Logger logger = LoggerFactory.getLogger( "InternalNotification" );
    /**
     * Captured when the object is built; fromNotificationConfig reads SMTP details from it, while
     * the send methods fetch recipients through NotificationConfig.getInstance() on each call.
     */
    private final NotificationConfig notificationConfig = NotificationConfig.getInstance();
    private final InternalMailService internalMailService;
    private final MailServiceConfig mailServiceConfig;

    @Inject
    public InternalNotificationService( InternalMailService internalMailService, MailServiceConfig mailServiceConfig )
        {
        this.internalMailService = internalMailService;
        this.mailServiceConfig = mailServiceConfig;
        }

    /**
     * The body goes to send as the text argument with null as the HTML argument; the HTML variant
     * swaps the two.
     */
    public void sendInternalNotification( String subject, String body, List<Attachment> attachments )
        {
        logger.error( "subject: {} \n {}", subject, body );
        List<String> recipients = NotificationConfig.getInstance().getEmails();

        if( recipients != null && recipients.size() > 0 )
            internalMailService.send( fromNotificationConfig(), subject, body, null, attachments, recipients );
        else
            logger.warn( "The recipient list is null or empty." );
        }

    public void sendInternalNotificationAsHtml( String subject, String body, List<Attachment> attachments )
        {
        logger.error( "subject: {} \n {}", subject, body );
        List<String> recipients = NotificationConfig.getInstance().getEmails();

        if( recipients != null && recipients.size() > 0 )
            internalMailService.send( fromNotificationConfig(), subject, null, body, attachments, recipients );
        else
            logger.warn( "The recipient list is null or empty." );
        }

    /**
     * Same as the three-argument form with an empty attachment list.
     */
    public void sendInternalNotificationAsHtml( String subject, String body )
        {
        sendInternalNotificationAsHtml( subject, body, Collections.emptyList() );
        }

    public void sendNotification( Throwable t )
        {
        sendNotification( "Backendless Automatic Error Notification System", t );
        }

    public void sendNotification( final String subject, Throwable t, Object... optionalPart )
        {
        String body = makeBody( t, optionalPart );
        // For example, public address "host:8080" and subject "X" give "[host:8080] X".
        String subjectToSend = "[" + ServerConfig.getInstance().getPublicHttpAddress() + "] " + subject;

        // Exceptions thrown while sending are logged and not rethrown, so a failed email does not
        // reach the caller.
        try
            {
            sendInternalNotification( subjectToSend, body, Collections.emptyList() );
            }
        catch( Exception e )
            {
            logger.error( "Error sending Email", e );
            }
        }

    /**
     * With no optional parts, the Message line and a blank line are followed directly by the stack
     * trace.
     */
    public String makeBody( Throwable t, Object... optionalPart )
        {
        StringBuilder bodyBuilder = new StringBuilder();

        // If the local host cannot be resolved, the report still gets an Address line, carrying
        // the error message instead.
        try
            {
            bodyBuilder.append( "Address: " ).append( InetAddress.getLocalHost().getHostAddress() ).append( "\n" );
            }
        catch( UnknownHostException e )
            {
            bodyBuilder.append( "Address could not be determined: " ).append( e.getMessage() ).append( "\n" );
            }
        bodyBuilder.append( "Time:    " ).append( DateUtil.getCurrentDate( DATE_FORMAT ) ).append( "\n" );
        bodyBuilder.append( "Message: " ).append( t.getMessage() ).append( "\n\n" );
        // Each part is appended in its toString form, so a null part appears as "null", and each
        // is followed by a blank line.
        for( Object message : optionalPart )
            bodyBuilder.append( message ).append( "\n\n" );

        bodyBuilder.append( ErrorHelper.getStackTrace( t ) );

        return bodyBuilder.toString();
        }

    /**
     * Builds new SMTP settings on each send, so config changes made after construction are
     * reflected.
     */
    private Settings fromNotificationConfig()
        {
        return Settings
                .withSmtpServer( notificationConfig.getSmtpServer() )
                .withSmtpPort( notificationConfig.getSmtpPort() )
                .withProtocol( notificationConfig.getProtocol() )
                .withUserId( notificationConfig.getUserId() )
                .withPassword( notificationConfig.getPassword() )
                .withSentFrom( notificationConfig.getSentFrom() )
                .withSentFromEmail( mailServiceConfig.getSentFromEmail() )
                .withConnectionTimeout( mailServiceConfig.getConnectionTimeoutInMillis() )
                .withSendTimeout( mailServiceConfig.getSendTimeoutInMillis() ).build();
        }
}
