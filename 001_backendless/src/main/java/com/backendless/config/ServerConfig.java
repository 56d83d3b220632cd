package com.backendless.config;

public class ServerConfig extends BackendlessConfig
{
  private static final String INTERNAL_HTTP_ADDRESS = "config.server.internalHttpAddress";

  private static final ServerConfig instance = new ServerConfig();

  private String internalHttpAddress;

  public static ServerConfig getInstance()
  {
    return instance;
  }

  private ServerConfig()
  {
    parseConfig();
  }

  @Override
  protected void parseConfig()
  {
    internalHttpAddress = getConfigValue( INTERNAL_HTTP_ADDRESS );
  }

  public String getInternalHttpAddress()
  {
    return internalHttpAddress;
  }
}
