package com.backendless.util.logger;

import org.slf4j.LoggerFactory;

/**
 * Static logging for code that has no logger of its own.
 */
public final class Logger
{
  private static final org.slf4j.Logger log = LoggerFactory.getLogger( "backendless" );

  private Logger()
  {
  }

  public static void error( String message, Throwable t )
  {
    log.error( message, t );
  }
}
