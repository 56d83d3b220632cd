/*
 * Holds the host, port and application name of a media server and joins them into an RTMP address.
 * The values are read from config keys when the single eager instance is built. The setters change
 * that shared instance, so later getMediaServerAddress calls return the new values. All values are
 * plain strings and are not checked.
 */
package com.backendless.config;

/**
 * A class that reads the config and stores the values of parameters of media server.
 */
public class MediaServerConfig extends BackendlessConfig{
    private static final String MEDIA_SERVER_HOST = "config.mediaServer.host";
    private static final String MEDIA_SERVER_PORT = "config.mediaServer.port";
    private static final String MEDIA_SERVER_APP = "config.mediaServer.app";

    /**
     * Built during class initialization, so the config is read the first time the class is used.
     */
    private static MediaServerConfig instance = new MediaServerConfig();

    private String mediaServerPort;
    private String mediaServerHost;
    private String mediaServerApp;

    public static MediaServerConfig getInstance() {
        return instance;
    }

    private MediaServerConfig() {
        parseConfig();
    }

    /**
     * Returns media server address as "rtmp://host:port/app/"
     */
    public String getMediaServerAddress(){
        return "rtmp://" + mediaServerHost + ":" + mediaServerPort + "/" + mediaServerApp + "/";
    }

    public String getMediaServerPort() {
        return this.mediaServerPort;
    }

    public void setMediaServerHost( String mediaServerHost ) {
        this.mediaServerHost = mediaServerHost;
    }

    public void setMediaServerPort( String mediaServerPort ) {
        this.mediaServerPort = mediaServerPort;
    }

    public void setMediaServerApp( String mediaServerApp ) {
        this.mediaServerApp = mediaServerApp;
    }

    public String getMediaServerHost() {
        return this.mediaServerHost;
    }

    public String getMediaServerApp() {
        return this.mediaServerApp;
    }

    @Override
    protected void parseConfig() {
        // Runs from the private constructor and overwrites any value set earlier through a setter.
        this.mediaServerPort = this.getConfigValue( MEDIA_SERVER_PORT );
        this.mediaServerHost = this.getConfigValue( MEDIA_SERVER_HOST );
        this.mediaServerApp  = this.getConfigValue( MEDIA_SERVER_APP  );
    }
}
