package com.backendless.config;

import com.backendless.inject.InjectorService;

import javax.inject.Singleton;

/**
 * A class that reads the config and stores the parameters of the pagesize:
 * default pagesize and the max pagesize.
 */
@Singleton
public class PagesizeConfig extends BackendlessConfig {

  private static final String KEY_MAX = "pagesize.max";
  private static final String KEY_DEFAULT_PAGESIZE = "pagesize.default";

  private int maxPagesize;
  private int defaultPagesize;

  PagesizeConfig() {
    parseConfig();
  }

  @Deprecated
  public static PagesizeConfig getInstance() {
    return InjectorService.injector().getInstance(PagesizeConfig.class);
  }

  public int getMaxPagesize() {
    return maxPagesize;
  }

  public int getDefaultPagesize() {
    return defaultPagesize;
  }

  @Override
  protected void parseConfig() {
    // Absent keys fall back to 50 for the max and 10 for the default.
    this.maxPagesize = getConfigValueAsInt(KEY_MAX, 50);
    this.defaultPagesize = getConfigValueAsInt(KEY_DEFAULT_PAGESIZE, 10);
  }
}
