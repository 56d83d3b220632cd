package com.backendless.coderunner.holder;

public final class ExternalHostHolderProvider {
  private static final ExternalHostHolder externalHostHolder = new NoActionExternalHostHolder();

  public static ExternalHostHolder get() {
    return externalHostHolder;
  }
}
