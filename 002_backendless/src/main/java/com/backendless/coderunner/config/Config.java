package com.backendless.coderunner.config;

import com.backendless.coderunner.runtime.executor.ExecutorTypes;

import java.util.List;

/**
 * Static facade over one ConfigProvider, taken once when this class initializes. Touching it first
 * triggers ConfigFactory's static setup.
 */
@Deprecated
public final class Config {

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

  private static ConfigProvider getConfigProvider() {
    return configProvider;
  }
}
