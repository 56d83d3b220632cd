/*
 * A pooled thread that loops forever taking one task at a time. Each task runs on a fresh child
 * thread that the worker waits on for the task's timeout. A child still running after that is
 * interrupted and then stopped, and the task is cleaned up. The worker then hands itself back to
 * the pool before waiting for the next task. Calling interrupt ends the loop and keeps the worker
 * out of the pool.
 */
package com.backendless.coderunner.runtime.pool;

import com.backendless.coderunner.runtime.concurrent.ExtendedRunnable;
import com.backendless.coderunner.runtime.concurrent.LogicThreadGroup;
import com.backendless.coderunner.util.ThreadInfoUtil;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.concurrent.SynchronousQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.management.ManagementFactoryHelper;

public class Worker extends Thread {

  private final static ThreadMXBean threadMXBean = ManagementFactoryHelper.getThreadMXBean();

  private static final Logger log = LoggerFactory.getLogger( Worker.class );
  private static final ThreadGroup THREAD_GROUP = new LogicThreadGroup();
  /**
   * The queue has no capacity, so execute blocks until this worker's loop is waiting in take,
   * handing the task directly across threads.
   */
  private SynchronousQueue<ExtendedRunnable> holder = new SynchronousQueue<>();
  /**
   * Set only by interrupt. It ends the loop and stops the finally block from returning a destroyed
   * worker to the pool.
   */
  private boolean interrupted;

  Worker() {
  }

  public void execute( ExtendedRunnable runnable ) {
    try {
      holder.put( runnable );
    } catch( InterruptedException e ) {
      log.error( "[Worker] can not execute task " + e.getMessage(), e );
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void run() {
    while( !interrupted ) {
      try {
        ExtendedRunnable runnable = holder.take();

        WorkerChild child = new WorkerChild( THREAD_GROUP, runnable );
        child.start();
        // The timeout is in milliseconds, so the default 30_000 waits 30 seconds. A timeout of 0
        // makes join wait with no limit.
        child.join( runnable.getTimeout() );

        // The thread info is captured before killing the child, so the logged stack shows where
        // the task was stuck.
        if( child.isAlive() ) {
          ThreadInfo threadInfo = threadMXBean.getThreadInfo( child.getId(), Integer.MAX_VALUE );
          log.warn(
              String.format( "Custom business logic execution has been terminated because it did not complete "
                  + "in permitted time - %d seconds", runnable.getTimeout() / 1000 ) );
          log.warn( "Info for thread: " + ThreadInfoUtil.getThreadInfo( threadInfo ) );

          child.interrupt();

          // this hack intended to kill thread if it is locked in cpu op.
          for( int i = 0; i < Short.MAX_VALUE && child.isAlive(); i++ ) {
            // Repeats stop up to Short.MAX_VALUE (32767) times, checking isAlive each round,
            // because a thread may not die on the first stop.
            child.stop();
          }

          if( child.isAlive() ) {
            StackTraceElement[] elements = child.getStackTrace();
            log.error( "[Worker Child] thread with id: " + child.getId() + " and applicationId: " + child.getApplicationId() + " is alive overhead!. See stack:" + Arrays.toString( elements ) );
          }
        }

        child.setApplicationId( null );
        runnable.cleanUp();
      } catch( InterruptedException ignore ) {
      } catch( Throwable t ) {
        log.error( "[Worker] exception " + t.getMessage(), t );
      } finally {
        // Runs after every task, including failed ones, so the worker becomes borrowable again. It
        // is skipped only once interrupt has been called.
        if( !interrupted ) {
          WorkerPool.getInstance().returnWorker( this );
        }
      }
    }
  }

  @Override
  public void interrupt() {
    // The flag is set before super.interrupt, so a take woken by the interruption sees the loop's
    // exit condition already true.
    interrupted = true;
    super.interrupt();
  }

  @Override
  public String toString() {
    return "[" + getName() + "]";
  }
}
