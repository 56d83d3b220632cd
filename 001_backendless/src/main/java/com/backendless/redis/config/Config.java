/*
 * Holds what a Redis connection manager reads: the current connection description plus this
 * instance's host and telnet port. Every field is set through a plain setter with no checks.
 */
package com.backendless.redis.config;

import com.backendless.config.RedisConnection;

/**
 * What a JedisManager connects to, and which instance (host and telnet port) it serves.
 */
public class Config
{
  private RedisConnection currentConnection;
  private String instanceHost;
  /**
   * Stays 0 until setTelnetPort is called, since no default is given.
   */
  private int telnetPort;

  public RedisConnection getCurrentConnection()
  {
    return currentConnection;
  }

  public void setCurrentConnection( RedisConnection currentConnection )
  {
    this.currentConnection = currentConnection;
  }

  public String getInstanceHost()
  {
    return instanceHost;
  }

  public void setInstanceHost( String instanceHost )
  {
    this.instanceHost = instanceHost;
  }

  public int getTelnetPort()
  {
    return telnetPort;
  }

  public void setTelnetPort( int telnetPort )
  {
    this.telnetPort = telnetPort;
  }
}
