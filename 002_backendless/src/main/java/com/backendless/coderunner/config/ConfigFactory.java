/*
 * Chooses the config provider once, in the static block: the Consul one in consul mode, the file
 * one otherwise. It then copies the repository path and jar location into system properties;
 * System.setProperty throws on a null value, which fails class initialization.
 */
package com.backendless.coderunner.config;

import com.backendless.config.BackendlessConfig;

public class ConfigFactory {

  private static final ConfigProvider config;

  static {
    config = BackendlessConfig.getMode() == BackendlessConfig.Mode.consul ? ConsulConfigProvider.getInstance() : FileConfigProvider.getInstance();
    System.setProperty("system.repo.path", config.getRepoPath());
    System.setProperty("location.jar", config.getJarLocation());
  }

  public static DebugConfigProvider getDebugConfig() {
    return DebugFileConfigProvider.getInstance();
  }

  public static ConfigProvider getConfig() {
    return config;
  }
}
