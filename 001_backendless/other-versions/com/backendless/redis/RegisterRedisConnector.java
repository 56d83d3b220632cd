/*
 * Publishes this process's Config to Redis under a key with a 25-second lifetime and keeps it
 * alive. execute stores the entry and starts a thread. That thread's run method optionally
 * subscribes to SQS, then every 10 seconds extends the lifetime, rewriting the entry if it has
 * already gone.
 */
package com.backendless.redis;

import com.backendless.redis.config.Config;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

class RegisterRedisConnector implements Operation<String>, Runnable
{
  private Config config;
  /**
   * The JVM runtime name makes keys differ between processes on the same host.
   */
  private static final String runtimeBean = ManagementFactory.getRuntimeMXBean().getName();
  private static final Logger logger = LoggerFactory.getLogger( "RegisterRedisConnector" );
  private final IJedisManager jm;
  private final String instanceHost;

  public RegisterRedisConnector( IJedisManager jedisManager, Config config )
  {
    jm = jedisManager;
    this.config = config;
    instanceHost = config.getInstanceHost();
  }

  @Override
  public String execute( Jedis jedis )
  {
    byte[] serializedConfig = Util.serialize( this.config );
    String key = getKey();

    jedis.set( key.getBytes(), serializedConfig );
    jedis.expire( key, 25 );

    logger.debug( "Register redis with key " + key );

    // Each call starts another refresher thread that loops until interrupted.
    new Thread( this ).start();

    return key;
  }

  @Override
  public void run()
  {
    if( config.getSqsQueueName() != null )
    {
      // The cast requires the manager to also implement IRedisChanged.
      new SqsListener().subscribe( config.getSqsQueueName(), (IRedisChanged) jm, getKey() );
    }

    while( true )
    {
      try
      {
        Thread.sleep( 10000 );
      }
      catch( InterruptedException e )
      {
        logger.error( e.getMessage(), e );
        throw new RuntimeException( e );
      }

      jm.execute( new Operation<Object>()
      {
        @Override
        public Object execute( Jedis jedis )
        {
          String key = getKey();
          // A refresh at second 10 keeps the key until second 35, past the next refresh at 20, so
          // one missed refresh is tolerated.
          Long updateTtlNode = jedis.expire( key, 25 );

          // key already expired: register the config again
          if( updateTtlNode.equals( 0L ) )
          {
            byte[] serializedConfig = Util.serialize( config );
            jedis.set( key.getBytes(), serializedConfig );
            jedis.expire( key, 25 );
          }

          return null;
        }
      } );
    }
  }

  private String getKey()
  {
    return jm.getKeyPrefix() + "_" + instanceHost + "_" + runtimeBean;
  }
}
