package com.backendless.coderunner.commons.protocol;

/**
 * What user code needs to call the API server back: the application's key and the server's URL.
 */
public class InitAppData {
  private String secretKey;
  private String appVersion;
  private String url;

  public InitAppData() {
  }

  public InitAppData(String secretKey, String url) {
    this(secretKey, null, url);
  }

  public InitAppData(String secretKey, String appVersion, String url) {
    this.secretKey = secretKey;
    this.appVersion = appVersion;
    this.url = url;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public String getUrl() {
    return url;
  }
}
