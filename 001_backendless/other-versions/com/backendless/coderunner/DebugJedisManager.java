/*
 * Eagerly created singleton for debug mode that hands Redis connections to a JedisManager built in
 * its private constructor. execute retries an operation on connection errors and waits between
 * attempts. It ends the whole process once too many attempts fail in a row, logging messages meant
 * for the user.
 */
package com.backendless.coderunner;

import com.backendless.redis.JedisManager;
import com.backendless.redis.Operation;
import com.backendless.util.logger.CustomLoggerFactory;

import org.slf4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.util.Pool;

public class DebugJedisManager extends CodeRunnerJedisManager {

  private static final Logger logger = CustomLoggerFactory.getLogger( CustomLoggerFactory.DEBUG_JEDIS_MANAGER );

  private static JedisManager jedisManager;

  private static final DebugJedisManager ourInstance = new DebugJedisManager();

  public static final String SUCCESSFULLY_RECONNECTED_MESSAGE = "Successfully reconnected with Backendless.";
  public static final String LOST_CONNECTION_MESSAGE = "Lost connection with Backendless. Retrying...";
  /**
   * Static and shared by every caller; it is reset at the start of each execute call.
   */
  private static int connectionAttempts = 0;
  private static final int MAX_CONNECTION_ATTEMPTS = 5;
  private static final int TIME_BETWEEN_ATTEMPTS_MILLIS = 8000;
  public static final String UNABLE_TO_CONNECT_MESSAGE = "Unable to connect with Backendless. Exiting after %s attempts." +
                                                                 " Make sure you have an internet connection and run CodeRunner again.";

  private DebugJedisManager()
  {
    if( logger.isDebugEnabled() )
    {
      logger.debug( "Initializing DebugJedisManager..." );
    }

    jedisManager = initJedisManager( logger );
  }

  public static DebugJedisManager getInstance()
  {
    return ourInstance;
  }

  @Override
  public Jedis getJedis()
  {
    return jedisManager.getJedis();
  }

  @Override
  public void returnJedis( Jedis jedis )
  {
    jedisManager.returnJedis( jedis );
  }

  @Override
  public void returnBrokenJedis( Jedis jedis )
  {
    jedisManager.returnBrokenJedis( jedis );
  }

  @Override
  public <T> T execute( Operation<T> operation )
  {
    connectionAttempts = 0;

    while( true )
    {
      // The connection is closed after each attempt, whether it succeeded or not, and a new one is
      // taken on retry.
      try( Jedis jedis = getJedis() )
      {
        T result = operation.execute( jedis );

        // Logs the reconnection only when at least one earlier attempt in this call failed.
        if( connectionAttempts != 0 && logger.isInfoEnabled() )
        {
          logger.info( SUCCESSFULLY_RECONNECTED_MESSAGE );
        }
        return result;
      } catch( JedisConnectionException jce ) {
        handleJedisConnectionException( jce );
      }
    }
  }

  @Override
  public int getNumberOfActiveConnections()
  {
    return 0;
  }

  @Override
  public Pool<Jedis> getPool()
  {
    return jedisManager.getPool();
  }

  private void handleJedisConnectionException( JedisConnectionException e )
  {
    // Trace: failures one to four each log and wait 8 seconds. The fifth failure reaches
    // MAX_CONNECTION_ATTEMPTS and exits, so roughly 32 seconds of waiting pass before the exit.
    connectionAttempts++;
    if( connectionAttempts >= MAX_CONNECTION_ATTEMPTS )
    {
      if( logger.isErrorEnabled() )
      {
        logger.error( String.format( UNABLE_TO_CONNECT_MESSAGE, MAX_CONNECTION_ATTEMPTS ) );
      }

      // Exits the JVM instead of throwing, so callers never see the connection failure.
      System.exit( -1 );
    }
    else
    {
      if( logger.isErrorEnabled() )
      {
        logger.error( LOST_CONNECTION_MESSAGE );
      }
      try
      {
        Thread.sleep( TIME_BETWEEN_ATTEMPTS_MILLIS );
      }
      catch( InterruptedException e1 )
      {
        if( logger.isErrorEnabled() )
        {
          logger.error( e1.getMessage() );
        }
        // Restores the interrupt flag; the execute loop then retries without the full wait.
        Thread.currentThread().interrupt();
      }
    }
  }
}
