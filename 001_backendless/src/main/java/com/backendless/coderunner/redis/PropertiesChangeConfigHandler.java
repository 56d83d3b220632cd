/*
 * Callback from the Redis manager that records a new master or slave host and port in Config and
 * then saves the properties. A failed save is only logged, so the in-memory values stay updated
 * while the saved file may be stale.
 */
package com.backendless.coderunner.redis;

import com.backendless.coderunner.config.Config;
import com.backendless.redis.IJedisManager;
import com.backendless.redis.config.IChangeConfig;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PropertiesChangeConfigHandler implements IChangeConfig
{
  private static final Logger log = LoggerFactory.getLogger( PropertiesChangeConfigHandler.class );

  private IJedisManager jedisManager;

  @Override
  public void changeMaster( String host, int port )
  {
    log.debug( "Start change config master" );
    Config.setRedisMasterHost( host );
    Config.setRedisMasterPort( port );
    try
    {
      // Saving right after both setters means the new host and port are written together.
      Config.saveProperties();
    }
    catch( IOException e )
    {
      log.error( "Can not save properties", e );
    }
  }

  @Override
  public void changeSlave( String host, int port )
  {
    log.debug( "Start change config slave" );
    Config.setRedisSlaveHost( host );
    Config.setRedisSlavePort( port );
    try
    {
      Config.saveProperties();
    }
    catch( IOException e )
    {
      log.error( "Can not save properties", e );
    }
  }

  @Override
  public void setJedisManager( IJedisManager jedisManager )
  {
    // The manager reference is only stored; neither change method reads it.
    this.jedisManager = jedisManager;
  }
}
