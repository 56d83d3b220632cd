package com.backendless.coderunner.commons;

public final class Constants {
  /**
   * A probe pushed to a request list; the code runner answers by pushing an empty value to the
   * list of this name.
   */
  public static final byte[] TEST_INVOKE = "TEST_INVOKE".getBytes();

  private Constants() {
  }
}
