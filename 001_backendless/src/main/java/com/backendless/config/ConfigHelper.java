package com.backendless.config;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConfigHelper
{
  private ConfigHelper()
  {
  }

  public static String readEnv( String key )
  {
    return System.getenv( key );
  }

  /**
   * A dot path is looked up in the environment in upper case with underscores:
   * "config.redis.host" is read from CONFIG_REDIS_HOST.
   */
  public static String readEnvOrElse( String dotPath, String orElse )
  {
    String value = readEnv( dotPath.toUpperCase().replace( '.', '_' ) );
    return value == null ? orElse : value;
  }

  public static Path getConfigFolder()
  {
    String folder = readEnv( EnvironmentKeys.BL_CONFIG_FOLDER );
    return Paths.get( folder == null ? "config" : folder );
  }

  public static File getConfigFile( String name )
  {
    return getConfigFolder().resolve( name ).toFile();
  }
}
