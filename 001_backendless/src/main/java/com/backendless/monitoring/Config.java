package com.backendless.monitoring;

/**
 * Where this instance's telnet monitoring listens.
 */
public final class Config
{
  public static String HOST = "127.0.0.1";
  public static int PORT;

  private Config()
  {
  }
}
