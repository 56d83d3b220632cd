/*
 * Process-wide singleton wrapping a commons-pool object pool of Worker threads, created eagerly
 * when the class loads.
 */
package com.backendless.coderunner.runtime.pool;

import com.backendless.coderunner.config.Config;
import com.backendless.coderunner.runtime.concurrent.ExtendedRunnable;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class WorkerPool {

  private static final WorkerPool instance = new WorkerPool();

  public static WorkerPool getInstance() {
    return instance;
  }

  private GenericObjectPool<Worker> pool;

  private WorkerPool() {
    // Example with a configured core size of 10: at most 10 workers, up to 10 idle, and at least 5
    // kept idle. Every 300 seconds up to 10 idle workers are checked, and those idle over 300
    // seconds are evicted.
    GenericObjectPoolConfig config = new GenericObjectPoolConfig();
    config.setMaxTotal( Config.getExecutorCorePoolSize() );
    config.setMaxIdle( Config.getExecutorCorePoolSize() );
    config.setMinIdle( Config.getExecutorCorePoolSize() / 2 );
    config.setTimeBetweenEvictionRunsMillis( 300_000 );
    config.setMinEvictableIdleTimeMillis( 300_000 );
    // When all workers are busy, borrowObject waits for one to come back rather than failing.
    config.setBlockWhenExhausted( true );
    config.setNumTestsPerEvictionRun( Config.getExecutorCorePoolSize() );
    pool = new GenericObjectPool<>( new WorkerFactory(), config );
  }

  public void executeWithTimeOut( ExtendedRunnable runnable ) throws Exception {
    // The worker returns itself to the pool after running the task, so callers of this method must
    // not return it.
    Worker worker = pool.borrowObject();
    worker.execute( runnable );
  }

  /**
   * A worker borrowed here without a task must be handed back through returnWorker, or the pool
   * loses that slot.
   */
  public Worker getWorker() throws Exception {
    return pool.borrowObject();
  }

  public void returnWorker( Worker worker ) {
    pool.returnObject( worker );
  }

  public void shutdown() {
    // Closing destroys idle workers through the factory, which interrupts their loops.
    pool.close();
  }
}
