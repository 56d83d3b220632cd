/*
 * Holds the SMTP connection and sender settings that InternalMailService.send reads to build its
 * JavaMail session and From header. Values come from one of two routes. The staged builder started
 * by withSmtpServer uses its return types to force the port before any other option. The
 * deprecated no-arg constructor is used with chained setters that return this. The password is
 * kept as given, the mail service Base64-decodes it when authenticating, and toString masks it.
 * The class is Serializable, so its instance fields make up its serialized form.
 */
package com.backendless.services.mail;

import java.io.Serializable;

public class Settings implements Serializable {

    /**
     * Fixed so that serialized Settings stay readable after compatible changes to the class;
     * changing it makes previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = -5316523728326761143L;

    private String smtpServer;
    /**
     * Boxed so it can be null when unset, in which case the mail service adds no port property.
     * The builder always fills it, because withSmtpPort is the only step after withSmtpServer.
     */
    private Integer smtpPort;
    private String userId;
    private String password;
    /**
     * Only the exact strings "TLS" and "SSL" change how the mail service connects; other values
     * are kept but have no effect there.
     */
    private String protocol;
    private String sentFrom;
    private String sentFromEmail;
    /**
     * Both timeouts are 0 when never set; the mail service passes them to JavaMail unchanged,
     * using the send timeout for reads and writes alike.
     */
    private int connectionTimeoutInMillis;
    private int sendTimeoutInMillis;

    /**
     * Creates an object with all references null and both timeouts 0, and the builder creates its
     * instance with it too. sentFromEmail must be set before sending, or send throws
     * IllegalStateException.
     */
    @Deprecated
    public Settings() {
    }

    /**
     * @param smtpServer Address of the smtp server to use for the sending emails
     */
    public static ISmtpPort withSmtpServer(String smtpServer) {
        return new Builder(smtpServer);
    }

    /**
     * Settings for sending e-mails via a third-party server
     */
    private static class Builder implements ISmtpPort, IBuild {

        /**
         * Each builder fills the one Settings instance created here; build returns that same
         * object, not a copy, so calls on the builder after build still change it.
         */
        private Settings instance = new Settings();

        public Builder(String smtpServer) {
            instance.smtpServer = smtpServer;
        }

        @Override
        public IBuild withSmtpPort(int smtpPort) {
            instance.smtpPort = smtpPort;
            return this;
        }

        @Override
        public IBuild withUserId(String userId) {
            instance.userId = userId;
            return this;
        }

        @Override
        public IBuild withPassword(String password) {
            instance.password = password;
            return this;
        }

        @Override
        public IBuild withProtocol(String protocol) {
            instance.protocol = protocol;
            return this;
        }

        @Override
        public IBuild withSentFrom(String sentFrom) {
            instance.sentFrom = sentFrom;
            return this;
        }

        @Override
        public IBuild withSentFromEmail(String sentFromEmail) {
            instance.sentFromEmail = sentFromEmail;
            return this;
        }

        @Override
        public IBuild withConnectionTimeout(int connectionTimeoutMillis) {
            instance.connectionTimeoutInMillis = connectionTimeoutMillis;
            return this;
        }

        @Override
        public IBuild withSendTimeout(int sendTimeoutMillis) {
            instance.sendTimeoutInMillis = sendTimeoutMillis;
            return this;
        }

        @Override
        public Settings build() {
            return instance;
        }
    }

    /**
     * Second stage of the builder. Every option returns this same stage, so options may be set in
     * any order or skipped, and a later call for the same option overwrites the earlier value.
     */
    public interface IBuild {

        /**
         * @param userId login (user ID) for e-mail sending
         */
        IBuild withUserId(String userId);

        /**
         * @param password pass for email sending.
         */
        IBuild withPassword(String password);

        /**
         * @param protocol protocol for sending emails; TLS and SSL are recognized.
         */
        IBuild withProtocol(String protocol);

        /**
         * @param sentFrom display name of the sender.
         */
        IBuild withSentFrom(String sentFrom);

        /**
         * @param sentFromEmail email address the message is sent from; required for sending.
         */
        IBuild withSentFromEmail(String sentFromEmail);

        /**
         * @param connectionTimeoutMillis time to wait while establishing a connection in milliseconds
         */
        IBuild withConnectionTimeout(int connectionTimeoutMillis);

        /**
         * @param sendTimeoutMillis time to wait for sending to complete in milliseconds
         */
        IBuild withSendTimeout(int sendTimeoutMillis);

        /**
         * @return built object
         */
        Settings build();
    }

    /**
     * First stage, reached only from withSmtpServer; its single method returns the IBuild stage,
     * so the builder cannot skip the port.
     */
    public interface ISmtpPort {

        /**
         * @param smtpPort port on which the SMTP server is listening.
         */
        IBuild withSmtpPort(int smtpPort);
    }

    @Override
    public String toString() {
        // The password always prints as ***, even when it is null, so logging the settings leaves
        // it out.
        return "Settings{" +
               "smtpServer='" + smtpServer + '\'' +
               ", smtpPort=" + smtpPort +
               ", userId='" + userId + '\'' +
               ", password='***'" +
               ", protocol='" + protocol + '\'' +
               ", sentFrom='" + sentFrom + '\'' +
               ", sentFromEmail='" + sentFromEmail + '\'' +
               ", connectionTimeoutInMillis=" + connectionTimeoutInMillis +
               ", sendTimeoutInMillis=" + sendTimeoutInMillis +
               '}';
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public Settings setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
        return this;
    }

    public Integer getSmtpPort() {
        return smtpPort;
    }

    public Settings setSmtpPort(Integer smtpPort) {
        this.smtpPort = smtpPort;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public Settings setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Settings setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getProtocol() {
        return protocol;
    }

    public Settings setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public String getSentFrom() {
        return sentFrom;
    }

    public Settings setSentFrom(String sentFrom) {
        this.sentFrom = sentFrom;
        return this;
    }

    public String getSentFromEmail() {
        return sentFromEmail;
    }

    public Settings setSentFromEmail(String sentFromEmail) {
        this.sentFromEmail = sentFromEmail;
        return this;
    }

    public int getConnectionTimeoutInMillis() {
        return connectionTimeoutInMillis;
    }

    public Settings setConnectionTimeoutInMillis(int connectionTimeoutInMillis) {
        this.connectionTimeoutInMillis = connectionTimeoutInMillis;
        return this;
    }

    public int getSendTimeoutInMillis() {
        return sendTimeoutInMillis;
    }

    public Settings setSendTimeoutInMillis(int sendTimeoutInMillis) {
        this.sendTimeoutInMillis = sendTimeoutInMillis;
        return this;
    }
}
