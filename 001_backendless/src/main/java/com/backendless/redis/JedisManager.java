package com.backendless.redis;

import com.backendless.config.RedisConnection;
import com.backendless.redis.config.Config;

import java.util.stream.Collectors;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.util.Pool;

/**
 * A pool of connections to one Redis: to the master that sentinels name, or to a single host.
 */
public class JedisManager implements IJedisManager
{
  private final Pool<Jedis> pool;

  private JedisManager( Pool<Jedis> pool )
  {
    this.pool = pool;
  }

  public static JedisManager create( Config config )
  {
    RedisConnection connection = config.getCurrentConnection();
    GenericObjectPoolConfig<Jedis> poolConfig = new GenericObjectPoolConfig<>();
    if( connection.getPoolSize() > 0 )
      poolConfig.setMaxTotal( connection.getPoolSize() );

    if( connection.getSentinels() != null && !connection.getSentinels().isEmpty() )
      return new JedisManager( new JedisSentinelPool( connection.getSentinelMasterName(),
                                                      connection.getSentinels().stream().map( HostAndPort::toString ).collect( Collectors.toSet() ),
                                                      poolConfig, Protocol.DEFAULT_TIMEOUT, connection.getPassword() ) );

    HostAndPort hostAndPort = connection.getHostAndPort().orElseThrow( () -> new IllegalArgumentException( "No Redis host is configured" ) );
    return new JedisManager( new JedisPool( poolConfig, hostAndPort.getHost(), hostAndPort.getPort(), Protocol.DEFAULT_TIMEOUT,
                                            connection.getPassword(), connection.isSsl() ) );
  }

  @Override
  public <T> T execute( Operation<T> operation )
  {
    try( Jedis jedis = getJedis() )
    {
      return operation.execute( jedis );
    }
  }

  @Override
  public Jedis getJedis()
  {
    return pool.getResource();
  }

  @Override
  public void returnJedis( Jedis jedis )
  {
    jedis.close();
  }

  @Override
  public void returnBrokenJedis( Jedis jedis )
  {
    pool.returnBrokenResource( jedis );
  }

  @Override
  public int getNumberOfActiveConnections()
  {
    return pool.getNumActive();
  }

  @Override
  public Pool<Jedis> getPool()
  {
    return pool;
  }
}
