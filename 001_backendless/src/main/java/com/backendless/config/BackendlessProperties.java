/*
 * Subclasses name a file in the config folder and must call load before getProperty returns
 * anything; until then every key reads as null. A missing or unreadable file surfaces as
 * UncheckedIOException.
 */
package com.backendless.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Settings kept in a properties file of their own in the config folder.
 */
public abstract class BackendlessProperties
{
  private final Properties properties = new Properties();

  protected abstract String getFileName();

  protected void load()
  {
    // The stream is closed by try-with-resources; a second load merges into the same Properties,
    // later values replacing equal keys.
    try( InputStream in = Files.newInputStream( ConfigHelper.getConfigFile( getFileName() ).toPath() ) )
    {
      properties.load( in );
    }
    catch( IOException e )
    {
      throw new UncheckedIOException( e );
    }
  }

  protected String getProperty( String key )
  {
    return properties.getProperty( key );
  }
}
