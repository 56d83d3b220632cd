/*
 * create builds a pool from a RedisConnection and registers the manager under its group, replacing
 * any earlier one, so getInstance returns the latest. Every borrow goes through the current pool
 * field. changeSlave records a fallback host, and changeRedisHandler promotes it through
 * changeMaster, which rewrites the connection, builds a new pool and closes the old one. The
 * volatile fields let readers see a swapped pool or slave without locking.
 */
package com.backendless.redis;

import com.backendless.config.RedisConnection;
import com.backendless.redis.config.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.util.Pool;

/**
 * A pool of connections to one Redis: to the master that sentinels name, or to a single host. Each
 * manager serves a group ("def" unless named) and can be moved to another master or slave.
 */
public class JedisManager implements IJedisManager, IRedisChanged
{
  private static final String DEFAULT_GROUP = "def";

  private static final Map<String, IJedisManager> instances = new ConcurrentHashMap<>();

  private final String group;
  private final RedisConnection connection;
  private volatile Pool<Jedis> pool;
  private volatile HostAndPort slave;

  private JedisManager( String group, RedisConnection connection )
  {
    this.group = group;
    this.connection = connection;
    // The pool is built here, so a connection with neither sentinels nor a host makes create throw
    // IllegalArgumentException.
    this.pool = createPool( connection );
  }

  public static JedisManager create( Config config )
  {
    return create( DEFAULT_GROUP, config );
  }

  /**
   * The manager is then the group's one, for getInstance.
   */
  public static JedisManager create( String group, Config config )
  {
    JedisManager manager = new JedisManager( group, config.getCurrentConnection() );
    // A later create for the same group replaces the registered manager; the earlier one keeps its
    // pool.
    instances.put( group, manager );
    return manager;
  }

  public static IJedisManager getInstance( String group )
  {
    // An unknown group gives null.
    return instances.get( group );
  }

  private static Pool<Jedis> createPool( RedisConnection connection )
  {
    GenericObjectPoolConfig<Jedis> poolConfig = new GenericObjectPoolConfig<>();
    // With pool size 8 the pool allows at most 8 connections; 0 or less keeps the library default.
    if( connection.getPoolSize() > 0 )
      poolConfig.setMaxTotal( connection.getPoolSize() );

    // Sentinels take precedence over a host and port; the ssl flag is passed only on the host
    // path.
    if( connection.getSentinels() != null && !connection.getSentinels().isEmpty() )
      return new JedisSentinelPool( connection.getSentinelMasterName(),
                                    connection.getSentinels().stream().map( HostAndPort::toString ).collect( Collectors.toSet() ),
                                    poolConfig, Protocol.DEFAULT_TIMEOUT, connection.getPassword() );

    HostAndPort hostAndPort = connection.getHostAndPort().orElseThrow( () -> new IllegalArgumentException( "No Redis host is configured" ) );
    return new JedisPool( poolConfig, hostAndPort.getHost(), hostAndPort.getPort(), Protocol.DEFAULT_TIMEOUT,
                          connection.getPassword(), connection.isSsl() );
  }

  @Override
  public <T> T execute( Operation<T> operation )
  {
    // Closing the Jedis in try-with-resources returns it to its pool, even when the operation
    // throws.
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
    // close hands a pooled Jedis back to its pool rather than just dropping the connection.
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

  @Override
  public String getKeyPrefix()
  {
    // Group def gives "redis_def".
    return "redis_" + group;
  }

  /**
   * The master is gone: the slave, when one is known, becomes the master.
   */
  @Override
  public void changeRedisHandler()
  {
    // Reading the volatile field once means a concurrent changeSlave cannot change the host
    // between the null check and its use.
    HostAndPort newMaster = slave;
    if( newMaster != null )
      changeMaster( newMaster.getHost(), newMaster.getPort() );
  }

  /**
   * New connections go to the given host; the old pool is closed.
   */
  @Override
  public synchronized void changeMaster( String host, Integer port )
  {
    // Clearing the sentinels makes createPool take the host path; the connection object is changed
    // in place for anyone else holding it.
    connection.setSentinels( null );
    connection.setHostAndPort( new HostAndPort( host, port ) );
    Pool<Jedis> old = pool;
    pool = createPool( connection );
    // The new pool is assigned before the old one closes, so borrows that read the field after the
    // swap go to the new host.
    old.close();
  }

  @Override
  public void changeSlave( String host, Integer port )
  {
    slave = new HostAndPort( host, port );
  }
}
