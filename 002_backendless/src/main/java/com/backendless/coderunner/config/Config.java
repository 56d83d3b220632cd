/*
 * Gives static access to configuration: credentials come from the debug file provider, most
 * settings from the provider ConfigFactory chose when this class was loaded, and the Redis setters
 * write into the file provider. The setters change only in-memory values; saveProperties is what
 * writes them back to the properties file.
 */
package com.backendless.coderunner.config;

import com.backendless.coderunner.runtime.executor.ExecutorTypes;

import java.io.IOException;
import java.util.List;

@Deprecated
public final class Config {

  /**
   * Captured once at class initialization, which also runs ConfigFactory's static block and sets
   * its system properties.
   */
  private static ConfigProvider configProvider = ConfigFactory.getConfig();

  public static String getApplicationId() {
    return ConfigFactory.getDebugConfig().getApplicationId();
  }

  public static String getSecretKey() {
    return ConfigFactory.getDebugConfig().getApiKey();
  }

  public static String getServerUrl() {
    return configProvider.getServerUrl();
  }

  public static List<String> getAllowedHosts() {
    return configProvider.getAllowedHosts();
  }

  public static int getExternalHostsRefreshTime() {
    return configProvider.getExternalHostsRefreshTime();
  }

  public static String getJarLocation() {
    return configProvider.getJarLocation();
  }

  public static int getExecutorCorePoolSize() {
    return configProvider.getExecutorCorePoolSize();
  }

  public static String getRepoPath() {
    return configProvider.getRepoPath();
  }

  public static String getWeborbPath() {
    return configProvider.getWeborbPath();
  }

  public static List<String> getExcludeJars() {
    return configProvider.getExcludeJars();
  }

  public static boolean isCompressionEnabled() {
    return configProvider.isCompressionEnabled();
  }

  public static ExecutorTypes getExecutor() {
    return getConfigProvider().getExecutorType();
  }

  /**
   * Always targets FileConfigProvider, even when ConfigFactory picked the Consul provider, so in
   * Consul mode these values do not reach the provider the getters above read.
   */
  public static void setRedisMasterHost(String host) {
    FileConfigProvider.getInstance().setRedisHost(host);
  }

  public static void setRedisMasterPort(int port) {
    FileConfigProvider.getInstance().setRedisPort(port);
  }

  public static void setRedisSlaveHost(String host) {
    FileConfigProvider.getInstance().getProperties().setProperty("system.redis.slave.host", host);
  }

  /**
   * Slave host and port are kept as plain property strings, the port through String.valueOf;
   * saveProperties reads them back from those properties.
   */
  public static void setRedisSlavePort(int port) {
    FileConfigProvider.getInstance().getProperties().setProperty("system.redis.slave.port", String.valueOf(port));
  }

  /**
   * Writes the Redis addresses (and the application's credentials) back to runner.properties.
   */
  public static void saveProperties() throws IOException {
    ConfigFactory.getDebugConfig().saveProperties();
  }

  private static ConfigProvider getConfigProvider() {
    return configProvider;
  }
}
