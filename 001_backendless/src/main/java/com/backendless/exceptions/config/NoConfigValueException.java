package com.backendless.exceptions.config;

/**
 * A setting that must be there is not.
 */
public class NoConfigValueException extends RuntimeException
{
  public NoConfigValueException( String path )
  {
    super( "No config value for " + path );
  }
}
