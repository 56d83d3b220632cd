/*
 * Base for tasks run by the worker pool, carrying a time limit in milliseconds plus the
 * application id and class loader the task thread adopts.
 */
package com.backendless.coderunner.runtime.concurrent;

import weborb.util.ThreadContext;

public abstract class ExtendedRunnable implements Runnable {

  protected int timeout;
  protected String applicationId;
  protected ClassLoader classLoader;

  public ExtendedRunnable() {
    this.timeout = 30_000; // default timeout is 30 sec.
  }

  @Override
  public final void run() {
    // Catching Throwable here means a failing task ends its thread quietly instead of propagating
    // out of run.
    try {
      runImpl();
    } catch( Throwable t ) {
      t.printStackTrace();
    }
  }

  public abstract void runImpl();

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public void setClassLoader( ClassLoader classLoader ) {
    this.classLoader = classLoader;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout( int timeout ) {
    this.timeout = timeout;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId( String applicationId ) {
    this.applicationId = applicationId;
  }

  /**
   * Called by the worker after each task so the thread's context is cleared and the task drops its
   * references.
   */
  public void cleanUp() {
    ThreadContext.cleanup();
    this.classLoader = null;
    this.applicationId = null;
  }
}
