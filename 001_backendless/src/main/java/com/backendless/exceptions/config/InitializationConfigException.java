/*
 * A server exception whose messages are limited by the private constructor to two kinds: a fixed
 * one for a config file that cannot be loaded (code 20001) and a factory that builds a new message
 * per path (code 20002).
 */
package com.backendless.exceptions.config;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

/**
 * The configuration could not be read.
 */
public class InitializationConfigException extends BackendlessServerException
{
  public InitializationConfigException( BackendlessExceptionMessage message )
  {
    super( message );
  }

  public static class Messages extends BackendlessExceptionMessage
  {
    public static final Messages COULD_NOT_LOAD_CONFIG_FILE = new Messages( 20001, "Could not load the config file" );

    public static Messages COULD_NOT_GET_CONFIG_VALUE( String path )
    {
      // For config.redis.host the text is "Could not get the config value config.redis.host".
      return new Messages( 20002, "Could not get the config value " + path );
    }

    private Messages( int code, String message )
    {
      super( code, message );
    }
  }
}
