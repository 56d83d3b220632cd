package com.backendless.coderunner.commons.definition;

/**
 * Event providers. The path is the SDK base class that customers' handlers extend; the handler's
 * target comes from its Asset annotation, which some providers require.
 */
public enum Provider {
  DATA("com.backendless.servercode.handler.DataHandler", false),
  FILES("com.backendless.servercode.handler.FileHandler", true),
  GEO("com.backendless.servercode.handler.GeoHandler", true),
  MEDIA("com.backendless.servercode.handler.MediaHandler", false),
  MESSAGING("com.backendless.servercode.handler.MessagingHandler", true),
  TIMER("com.backendless.servercode.handler.TimerHandler", false),
  USER("com.backendless.servercode.handler.UserHandler", false),
  CUSTOM("com.backendless.servercode.handler.CustomEventHandler", false);

  private final String path;
  private final boolean assetMustBe;

  Provider(String path, boolean assetMustBe) {
    this.path = path;
    this.assetMustBe = assetMustBe;
  }

  public String getPath() {
    return path;
  }

  public boolean isAssetMustBe() {
    return assetMustBe;
  }
}
