package com.backendless.redis;

import com.backendless.config.RedisConfig;
import com.backendless.redis.config.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

/**
 * Connections for writing to the back end's Redis of one purpose (RedisConfig.Type), one manager
 * per purpose, made on first use; the purpose is its JedisManager's group.
 */
public class JedisClientManager2Write
{
  private static final Map<RedisConfig.Type, JedisClientManager2Write> instances = new ConcurrentHashMap<>();

  private final IJedisManager jedisManager;

  private JedisClientManager2Write( RedisConfig.Type type )
  {
    Config config = new Config();
    config.setCurrentConnection( RedisConfig.getInstance().getConfig( type ) );
    jedisManager = JedisManager.create( type.name(), config );
  }

  public static JedisClientManager2Write getInstance( RedisConfig.Type type )
  {
    return instances.computeIfAbsent( type, JedisClientManager2Write::new );
  }

  public <T> T execute( Operation<T> operation )
  {
    return jedisManager.execute( operation );
  }

  public Jedis getJedis()
  {
    return jedisManager.getJedis();
  }

  public IJedisManager getJedisManager()
  {
    return jedisManager;
  }
}
