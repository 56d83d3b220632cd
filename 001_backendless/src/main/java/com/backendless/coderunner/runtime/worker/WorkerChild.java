/*
 * Thread that runs a single task within a given group. It takes the task's application id and
 * context class loader, and runs at priority 3, below the default of 5.
 */
package com.backendless.coderunner.runtime.worker;

import com.backendless.coderunner.runtime.executor.ExtendedRunnable;

public class WorkerChild extends Thread {

  private static final int WORKER_PRIORITY = 3;

  String applicationId;

  public WorkerChild( ThreadGroup threadGroup, ExtendedRunnable runnable ) {
    super( threadGroup, runnable );
    setName( "Worker Child" );
    this.setApplicationId( runnable.getApplicationId() );
    setContextClassLoader( runnable.getClassLoader() );
    setPriority( WORKER_PRIORITY );
  }

  /**
   * Package-private, so only pool code can change the recorded id.
   */
  void setApplicationId( String applicationId ) {
    this.applicationId = applicationId;
  }

  public String getApplicationId() {
    return applicationId;
  }
}
