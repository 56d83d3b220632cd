/*
 * Exposes the connection and retry settings of a config server as typed getters over a properties
 * file, through one instance created eagerly when the class is initialized. The private
 * constructor calls the inherited load() once, and getFileName() is overridden to name
 * configserver.properties.
 */
package com.backendless.config;

/**
 * ConfigServer's properties loaded from the configserver.properties file.
 */
@SuppressWarnings("UnusedDeclaration")
public class ConfigServerProperties extends BackendlessProperties {

    private static final ConfigServerProperties instance = new ConfigServerProperties();

    public static ConfigServerProperties getInstance() {
        return instance;
    }

    private ConfigServerProperties() {
        load();
    }

    public String getHost() {
        return getProperty("host");
    }

    public int getPort() {
        // Integer.parseInt throws NumberFormatException when the property value is null or not a
        // number; the same holds for every int getter here.
        return Integer.parseInt(getProperty("port"));
    }

    public int getRetryAttempts() {
        return Integer.parseInt(getProperty("retryAttempts"));
    }

    public int getRetryInterval() {
        return Integer.parseInt(getProperty("retryInterval"));
    }

    public int getConnectionTimeout() {
        return Integer.parseInt(getProperty("connectionTimeout"));
    }

    public int getSessionTimeout() {
        return Integer.parseInt(getProperty("sessionTimeout"));
    }

    @Override
    protected String getFileName() {
        return "configserver.properties";
    }

}
