/*
 * Keeps one eagerly created, shared holder whose job is to list the configurations that other
 * processes have registered in Redis. getOtherClients runs through the manager's execute callback.
 * It scans every key that starts with the manager's prefix, skips this process's own key and
 * deserializes each remaining value into a Config.
 */
package com.backendless.redis;

import com.backendless.redis.config.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;

class RedisClientsHolder
{
  private static final Logger logger = LoggerFactory.getLogger( RedisClientsHolder.class );

  private static final RedisClientsHolder instance = new RedisClientsHolder();

  private RedisClientsHolder()
  {
  }

  public static RedisClientsHolder getInstance()
  {
    return instance;
  }

  public Collection<Config> getOtherClients( final IJedisManager jm )
  {
    return jm.execute( new Operation<Collection<Config>>()
    {
      @Override
      public Collection<Config> execute( Jedis jedis )
      {
        Set<String> keys = jedis.keys( jm.getKeyPrefix() + "*" );
        Collection<Config> configs = new ArrayList<Config>();

        for( String key : keys )
        {
          // Skipping the manager's own key leaves only peer registrations in the result.
          if( jm.getRedisKey().equals( key ) )
            continue;

          byte[] bytes = jedis.get( key.getBytes() );

          Config config = (Config) Util.deserialize( bytes );

          configs.add( config );
        }

        return configs;
      }
    } );
  }
}
