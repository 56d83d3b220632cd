/*
 * Singleton that wires the shared Redis connection manager from the runner's Config. It builds a
 * master connection and a slave connection, sets the SQS queue name and the monitoring host and
 * port, and supplies a RedisFactory with Amazon instance settings. JedisManager then receives a
 * PropertiesChangeConfigHandler that persists master and slave changes. The instance methods only
 * delegate to the static jedisManager.
 */
package com.backendless.coderunner.redis;

import com.backendless.redis.IJedisManager;
import com.backendless.redis.JedisManager;
import com.backendless.redis.RedisFactory;
import com.backendless.redis.config.Config;
import com.backendless.redis.config.Connection;

import redis.clients.jedis.Jedis;

public final class RedisPoolManager
{
  private static RedisPoolManager ourInstance = new RedisPoolManager();

  /**
   * Assigned by the private constructor, which runs during class initialization through
   * ourInstance. The field is therefore set once the class has loaded, and any later assignment
   * replaces it for every caller.
   */
  public static IJedisManager jedisManager;

  public static RedisPoolManager getInstance()
  {
    return ourInstance;
  }

  private RedisPoolManager()
  {
    Config config = new Config();
    Connection master = new Connection();
    master.setHost( com.backendless.coderunner.config.Config.getRedisMasterHost() );
    master.setPort( com.backendless.coderunner.config.Config.getRedisMasterPort() );
    // Both pools allow at most 8 active and 8 idle connections, and neither uses a password.
    master.setMaxIdle( 8 );
    master.setMaxActive( 8 );
    master.setPassword( null );

    Connection slave = new Connection();
    slave.setHost( com.backendless.coderunner.config.Config.getRedisSlaveHost() );
    slave.setPort( com.backendless.coderunner.config.Config.getRedisSlavePort() );
    slave.setMaxIdle( 8 );
    slave.setMaxActive( 8 );
    slave.setPassword( null );

    // The master is registered as the current connection and the slave separately.
    config.setCurrentConnection( master );

    config.setSlaveConnection( slave );
    config.setSqsQueueName( com.backendless.coderunner.config.Config.getAmazonSqs() );
    config.setInstanceHost( com.backendless.monitoring.Config.HOST );
    config.setTelnetPort( com.backendless.monitoring.Config.PORT );

    RedisFactory redisFactory = new RedisFactory();
    redisFactory.setImageId( com.backendless.coderunner.config.Config.getAmazonImageId() );
    redisFactory.setInstanceType( com.backendless.coderunner.config.Config.getAmazonInstanceType() );
    redisFactory.setKeyName( com.backendless.coderunner.config.Config.getAmazonKeyName() );
    redisFactory.setSecurityGroup( com.backendless.coderunner.config.Config.getAmazonSecurityGroup() );
    // Redis instances created by the factory use the slave port from Config.
    redisFactory.setRedisPort( com.backendless.coderunner.config.Config.getRedisSlavePort() );
    redisFactory.setRedisPassword( null );
    redisFactory.setSubnetId( com.backendless.coderunner.config.Config.getAmazonSubnetId() );

    jedisManager = JedisManager.create( config, new PropertiesChangeConfigHandler(), redisFactory );
  }

  /**
   * Each of these three calls goes straight to jedisManager without adding any pooling logic of
   * its own.
   */
  public Jedis getRedis()
  {
    return jedisManager.getJedis();
  }

  public void returnRedis( Jedis jedis )
  {
    jedisManager.returnJedis( jedis );
  }

  public void returnBrokenRedis( Jedis jedis )
  {
    jedisManager.returnBrokenJedis( jedis );
  }
}
