package com.backendless.config;

/**
 * Environment variables that the configuration reads.
 */
public final class EnvironmentKeys
{
  public static final String BL_MANAGEMENT_HTTP_PORT = "BL_MANAGEMENT_HTTP_PORT";
  /**
   * "consul" or "file"; file when unset.
   */
  public static final String BL_CONFIG_MODE = "BL_CONFIG_MODE";
  public static final String BL_CONFIG_FOLDER = "BL_CONFIG_FOLDER";
  public static final String BL_CONSUL_URL = "BL_CONSUL_URL";

  private EnvironmentKeys()
  {
  }
}
