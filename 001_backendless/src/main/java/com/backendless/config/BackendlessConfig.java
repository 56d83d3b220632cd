/*
 * Subclasses call parseConfig from their constructors and read typed values through getConfigValue
 * and its variants, each of which asks one shared provider. That provider is created lazily under
 * the class lock on first use, chosen by BL_CONFIG_MODE, and then kept for the life of the
 * process, so a later change of mode has no effect. The numeric variants fall back only when a
 * value is missing; a present but malformed value throws NumberFormatException.
 */
package com.backendless.config;

import com.backendless.config.consul.ConsulConfigProvider;
import com.backendless.config.file.PropertiesConfigProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base of the config singletons. Each reads its values in parseConfig from the provider that the
 * mode selects.
 */
public abstract class BackendlessConfig
{
  public enum Mode
  {
    file, consul
  }

  private static ConfigProvider configProvider;

  public static Mode getMode()
  {
    String mode = ConfigHelper.readEnv( EnvironmentKeys.BL_CONFIG_MODE );
    // An unset mode means file; " consul " trims to consul, while any other text makes valueOf
    // throw IllegalArgumentException.
    return mode == null ? Mode.file : Mode.valueOf( mode.trim() );
  }

  public static synchronized ConfigProvider getConfigProvider()
  {
    if( configProvider == null )
      configProvider = getMode() == Mode.consul ? new ConsulConfigProvider() : new PropertiesConfigProvider();

    return configProvider;
  }

  protected abstract void parseConfig();

  public String getConfigValue( String path )
  {
    return getConfigValue( path, null );
  }

  public String getConfigValue( String path, String defaultValue )
  {
    return getConfigProvider().getConfigValue( path, defaultValue );
  }

  public List<String> getConfigValues( String path )
  {
    String value = getConfigValue( path );
    // "a,b" gives [a, b] without trimming, which ServerConfig does itself; an unset value gives an
    // empty list.
    return value == null ? Collections.emptyList() : Arrays.asList( value.split( "," ) );
  }

  public int getConfigValueAsInt( String path, int defaultValue )
  {
    String value = getConfigValue( path );
    return value == null ? defaultValue : Integer.parseInt( value );
  }

  public long getConfigValueAsLong( String path )
  {
    String value = getConfigValue( path );
    // A missing value gives 0, with no caller-supplied default.
    return value == null ? 0 : Long.parseLong( value );
  }

  public boolean getConfigValueAsBoolean( String path )
  {
    // Missing, or anything but "true" in any case, gives false.
    return Boolean.parseBoolean( getConfigValue( path ) );
  }
}
