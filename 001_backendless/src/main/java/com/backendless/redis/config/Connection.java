/*
 * Mutable description of one Redis server, filled through setters with no validation. The port is
 * boxed so that an unset port stays null and can be told apart from 0.
 */
package com.backendless.redis.config;

/**
 * One Redis server: host, port (null for the default), pool limits and password.
 */
public class Connection
{
  private String host;
  private Integer port;
  /**
   * Both pool limits are primitives, so they read 0 when never set.
   */
  private int maxActive;
  private int maxIdle;
  private String password;

  public String getHost()
  {
    return host;
  }

  public void setHost( String host )
  {
    this.host = host;
  }

  public Integer getPort()
  {
    return port;
  }

  public void setPort( Integer port )
  {
    this.port = port;
  }

  public int getMaxActive()
  {
    return maxActive;
  }

  public void setMaxActive( int maxActive )
  {
    this.maxActive = maxActive;
  }

  public int getMaxIdle()
  {
    return maxIdle;
  }

  public void setMaxIdle( int maxIdle )
  {
    this.maxIdle = maxIdle;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword( String password )
  {
    this.password = password;
  }
}
