/*
 * A mutable holder filled by RedisConfig and read by JedisManager when it builds a pool;
 * JedisManager also rewrites it in place when the master moves, clearing the sentinels and setting
 * a host and port. Nothing here checks that only one of the two ways is set.
 */
package com.backendless.config;

import java.util.Optional;
import java.util.Set;

import redis.clients.jedis.HostAndPort;

/**
 * Where one Redis is: a master behind sentinels, or a single host and port.
 */
public class RedisConnection
{
  private Set<HostAndPort> sentinels;
  private String sentinelMasterName;
  private HostAndPort hostAndPort;
  /**
   * JedisManager applies this as the pool maximum only when it is above 0; otherwise the pool
   * library's default stays.
   */
  private int poolSize;
  private boolean ssl;
  private String password;

  public Set<HostAndPort> getSentinels()
  {
    return sentinels;
  }

  public void setSentinels( Set<HostAndPort> sentinels )
  {
    this.sentinels = sentinels;
  }

  /**
   * Whether the master is found through sentinels rather than at a host and port.
   */
  public boolean isSentinel()
  {
    return sentinels != null && !sentinels.isEmpty();
  }

  public String getSentinelMasterName()
  {
    return sentinelMasterName;
  }

  public void setSentinelMasterName( String sentinelMasterName )
  {
    this.sentinelMasterName = sentinelMasterName;
  }

  public Optional<HostAndPort> getHostAndPort()
  {
    // Empty when no host is set, so a caller with a sentinel-only connection must handle the
    // absent case.
    return Optional.ofNullable( hostAndPort );
  }

  public void setHostAndPort( HostAndPort hostAndPort )
  {
    this.hostAndPort = hostAndPort;
  }

  public int getPoolSize()
  {
    return poolSize;
  }

  public void setPoolSize( int poolSize )
  {
    this.poolSize = poolSize;
  }

  public boolean isSsl()
  {
    return ssl;
  }

  public void setSsl( boolean ssl )
  {
    this.ssl = ssl;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword( String password )
  {
    this.password = password;
  }

  @Override
  public String toString()
  {
    // A host and port, when set, wins over the sentinels; the password never appears in the text.
    return hostAndPort != null ? hostAndPort.toString() : sentinelMasterName + "@" + sentinels;
  }
}
