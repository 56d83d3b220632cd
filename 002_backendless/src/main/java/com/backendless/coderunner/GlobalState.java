package com.backendless.coderunner;

public enum GlobalState {
  CLOUD,
  LOCAL;

  public enum Type {
    CLOUD,
    LOCAL
  }

  /**
   * Set from system.type when the runner configuration loads.
   */
  public static Type TYPE;

  public static boolean isLocal() {
    return TYPE == Type.LOCAL;
  }
}
