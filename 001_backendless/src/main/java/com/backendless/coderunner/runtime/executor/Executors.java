/*
 * Passes a task to the configured executor, first raising its timeout to ten minutes when running
 * locally and logging the handoff at debug level; shutdown() stops that executor's worker pool.
 */
package com.backendless.coderunner.runtime.executor;

import com.backendless.coderunner.GlobalState;
import com.backendless.coderunner.config.Config;
import com.backendless.util.logger.CustomLoggerFactory;

import org.slf4j.Logger;

public class Executors
{
  /**
   * Ten minutes: 10 * 60000 ms = 600,000 ms, which replaces the task's own timeout when running
   * locally.
   */
  private static final int DEBUG_TIMEOUT = 10 * 60000;

  private static final Logger workersLogger = CustomLoggerFactory.WORKERS.getLogger();

  public static void execute( ExtendedRunnable task )
  {
    if( GlobalState.isLocal() )
      task.setTimeout( DEBUG_TIMEOUT );

    if( workersLogger.isDebugEnabled() )
      workersLogger.debug( "Executors::execute. APP_ID::" + task.getApplicationId() +  " ThreadID::" + Thread.currentThread().getId() + " Task::" + task );
    Config.getExecutor().execute( task );
  }

  public static void shutdown()
  {
    Config.getExecutor().getWorkerPool().shutdown();
  }
}
