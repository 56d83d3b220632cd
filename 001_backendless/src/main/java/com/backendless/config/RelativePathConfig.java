/*
 * Singleton holding one setting, the license config relative path, read through the inherited
 * config lookup when the class loads.
 */
package com.backendless.config;

import com.backendless.exceptions.config.InitializationConfigException;
import com.backendless.util.logger.Logger;

public class RelativePathConfig extends BackendlessConfig {

  private final static String CONFIG_RELATIVE_PATH = "./licenseConfigRelativePath";

  // fields
  private String licenseConfigRelativePath;

  // singleton
  private static RelativePathConfig instance = new RelativePathConfig();

  public static RelativePathConfig getInstance() {
    return instance;
  }

  // constructor
  private RelativePathConfig() {
    // A lookup failure is only logged, which leaves the path null. Callers of
    // getConfigRelativePath must therefore handle null.
    try {
      parseConfig();
    } catch( InitializationConfigException e ) {
      Logger.error( "Could not initialize config for relative path.", e );
    }
  }

  // getters
  public String getConfigRelativePath() {
    return licenseConfigRelativePath;
  }

  // init
  @Override
  protected void parseConfig() throws InitializationConfigException {
    // The value is whatever the config provider returns for the key, with no checking or trimming.
    licenseConfigRelativePath = getConfigValue( CONFIG_RELATIVE_PATH );
  }
}
