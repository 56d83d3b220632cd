/*
 * Each constant maps to a fixed SLF4J logger name. Both the instance and the static getLogger ask
 * LoggerFactory for that name on every call rather than keeping a logger.
 */
package com.backendless.util.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named loggers that the logger configuration can set apart.
 */
public enum CustomLoggerFactory
{
  CLOUD_JEDIS_MANAGER( "CloudJedisManager" ),
  DEBUG_JEDIS_MANAGER( "DebugJedisManager" ),
  WORKERS( "Workers" ),
  TIMERS( "Timers" );

  private final String name;

  CustomLoggerFactory( String name )
  {
    this.name = name;
  }

  public Logger getLogger()
  {
    return LoggerFactory.getLogger( name );
  }

  public static Logger getLogger( CustomLoggerFactory logger )
  {
    return logger.getLogger();
  }
}
