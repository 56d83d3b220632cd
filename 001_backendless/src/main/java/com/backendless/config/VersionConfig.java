/*
 * Reports the product version and the configured version strings for the JavaScript SDK, its link,
 * the JavaScript code runner and the Java SDK. Nothing is parsed at startup; each getter asks the
 * inherited getConfigValue at call time, passing the product version string from ServerVersion as
 * the fallback.
 */
package com.backendless.config;

import com.backendless.ServerVersion;

/**
 * Backendless config loader
 * use same instance across whole JVM instance
 */
public class VersionConfig extends BackendlessConfig
{
  private static final String VERSION_JS_SDK = "config.version.js.sdk";
  private static final String VERSION_JS_SDK_LINK = "config.version.js.sdk.link";
  private static final String VERSION_JS_CODERUNNER = "config.version.js.coderunner";
  private static final String VERSION_JAVA_SDK = "config.version.java.sdk";

  /**
   * Current instance of config loader
   */
  private static VersionConfig instance =  new VersionConfig();

  public static VersionConfig getInstance()
  {
    return instance;
  }

  /**
   * Load config at startup
   */
  private VersionConfig(){
    parseConfig();
  }

  /**
   * Empty because no value is kept in fields; the getters below read configuration on every call.
   */
  @Override protected void parseConfig()
  {
  }

  public String getProductVersion()
  {
    return ServerVersion.product.getStringVersion();
  }

  public int getProductVersionAsNumber()
  {
    return ServerVersion.convertProductVersion( getProductVersion() );
  }

  public String getJsSdk()
  {
    return getConfigValue( VERSION_JS_SDK , ServerVersion.product.getStringVersion() );
  }

  public String getJsCodeRunner()
  {
    return getConfigValue( VERSION_JS_CODERUNNER, ServerVersion.product.getStringVersion() );
  }

  public String getJsSdkLink()
  {
    return getConfigValue( VERSION_JS_SDK_LINK , ServerVersion.product.getStringVersion() );
  }

  public String getJavaSdk()
  {
    return getConfigValue( VERSION_JAVA_SDK , ServerVersion.product.getStringVersion());
  }
}
