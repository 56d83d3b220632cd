/*
 * The singleton is built at class load and parseConfig reads nothing, so each getConfig call asks
 * the provider afresh and returns a new RedisConnection with a host and port and never sentinels.
 */
package com.backendless.config;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Protocol;

/**
 * Connections to the back end's Redis servers, one per purpose, from config.redis.TYPE.host,
 * .port, .password, .ssl and .poolSize.
 */
public class RedisConfig extends BackendlessConfig
{
  public enum Type
  {
    blProd, sync, cache
  }

  private static final RedisConfig instance = new RedisConfig();

  public static RedisConfig getInstance()
  {
    return instance;
  }

  private RedisConfig()
  {
    parseConfig();
  }

  @Override
  protected void parseConfig()
  {
  }

  public RedisConnection getConfig( Type type )
  {
    // For Type.sync this gives config.redis.sync., so the host is read from
    // config.redis.sync.host; the enum name is used as written.
    String prefix = "config.redis." + type + ".";
    RedisConnection connection = new RedisConnection();
    connection.setHostAndPort( new HostAndPort( getConfigValue( prefix + "host", "127.0.0.1" ), getConfigValueAsInt( prefix + "port", Protocol.DEFAULT_PORT ) ) );
    connection.setPassword( getConfigValue( prefix + "password" ) );
    connection.setSsl( getConfigValueAsBoolean( prefix + "ssl" ) );
    // An unset pool size gives 8.
    connection.setPoolSize( getConfigValueAsInt( prefix + "poolSize", 8 ) );
    return connection;
  }
}
