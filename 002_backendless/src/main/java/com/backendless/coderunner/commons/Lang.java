package com.backendless.coderunner.commons;

/**
 * Languages of business logic. Each has its own queue of requests on the main Redis.
 */
public enum Lang {
  JAVA;

  /**
   * Channel of the cloud code runners' service messages (cache and host changes).
   */
  public static final String SERVICE_QUEUE = "CodeRunnerServiceQueue";

  public byte[] getMainCodeRunnerQueue() {
    return ("CodeRunnerDriver-" + name()).getBytes();
  }
}
