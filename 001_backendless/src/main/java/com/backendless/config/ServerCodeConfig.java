/*
 * A singleton that reads two server-code settings once, in its private constructor at class load,
 * through the shared provider; later changes at the source are not seen.
 */
package com.backendless.config;

public class ServerCodeConfig extends BackendlessConfig
{
  private static final String CLOUD_COMPRESSION_ENABLED = "config.servercode.cloud.compression.enabled";
  private static final String EXECUTION_TIMEOUT = "config.servercode.execution.timeout";

  private static final ServerCodeConfig instance = new ServerCodeConfig();

  private boolean cloudCompressionEnabled;
  private int executionTimeout;

  public static ServerCodeConfig getInstance()
  {
    return instance;
  }

  private ServerCodeConfig()
  {
    parseConfig();
  }

  @Override
  protected void parseConfig()
  {
    cloudCompressionEnabled = getConfigValueAsBoolean( CLOUD_COMPRESSION_ENABLED );
    // Unset gives 180; a non-numeric value throws NumberFormatException during class
    // initialisation.
    executionTimeout = getConfigValueAsInt( EXECUTION_TIMEOUT, 180 );
  }

  public boolean isCloudCompressionEnabled()
  {
    return cloudCompressionEnabled;
  }

  public int getExecutionTimeout()
  {
    return executionTimeout;
  }
}
