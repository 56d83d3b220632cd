package com.backendless.coderunner.holder;

import com.backendless.coderunner.GlobalState;

public final class ExternalHostHolderProvider {
  /**
   * A debug session's code may reach any host; elsewhere only the hosts set for its application.
   */
  private static final ExternalHostHolder externalHostHolder = GlobalState.isLocal() ? new NoActionExternalHostHolder() : new LimitedExternalHostHolder();

  public static ExternalHostHolder get() {
    return externalHostHolder;
  }
}
