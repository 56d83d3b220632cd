/*
 * Runs each task on a pooled worker thread and never throws to the caller. When the global state
 * reports a local run, the task's limit is raised to 600 seconds first. A failed borrow or
 * hand-off is only logged, and shutdown closes the shared pool.
 */
package com.backendless.coderunner.runtime.concurrent;

import com.backendless.coderunner.GlobalState;
import com.backendless.coderunner.runtime.pool.WorkerPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executors {
  private static final Logger log = LoggerFactory.getLogger(Executors.class);
  private static final int DEBUG_TIMEOUT = 600_000;

  public static void execute( ExtendedRunnable task ) {
    if( GlobalState.TYPE == GlobalState.Type.LOCAL ) {
      task.setTimeout( DEBUG_TIMEOUT );
    }
    try {
      WorkerPool.getInstance().executeWithTimeOut( task );
    } catch( Exception e ) {
      log.error( "[Executors] Failed task execution " + e.getMessage(), e );
    }
  }

  public static void shutdown() {
    WorkerPool.getInstance().shutdown();
  }
}
