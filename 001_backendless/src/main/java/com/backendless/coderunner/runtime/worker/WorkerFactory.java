/*
 * Pool factory that builds, starts and destroys workers. A new worker gets a numbered name and is
 * already running and waiting for a task when the pool receives it. Destroying a worker interrupts
 * it so its loop exits.
 */
package com.backendless.coderunner.runtime.worker;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

class WorkerFactory extends BasePooledObjectFactory<Worker> {

  /**
   * The counter is shared across all creations, so names run 1, 2, 3 and numbers are never reused
   * after eviction.
   */
  private final AtomicInteger workerCounter = new AtomicInteger();

  @Override
  public void destroyObject( PooledObject<Worker> pooledObject ) throws Exception {
    pooledObject.getObject().interrupt();
  }

  @Override
  public Worker create() throws Exception {
    Worker worker = new Worker();
    worker.setName( "CR Worker - " + workerCounter.incrementAndGet() );
    worker.start();
    return worker;
  }

  @Override
  public PooledObject<Worker> wrap( Worker o ) {
    return new DefaultPooledObject<Worker>( o );
  }
}
