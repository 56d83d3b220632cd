package com.backendless.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads named after a pool, e.g. "CloudModeHelper-1", made in the thread group where the pool
 * was made: a pool that a task's code uses first does not run in the task's sandboxed group.
 */
public final class NamedThreadFactory implements ThreadFactory
{
  private final String name;
  private final boolean daemon;
  private final AtomicInteger counter = new AtomicInteger();
  private final ThreadGroup group = Thread.currentThread().getThreadGroup();

  private NamedThreadFactory( String name, boolean daemon )
  {
    this.name = name;
    this.daemon = daemon;
  }

  public static NamedThreadFactory createDaemonized( String name )
  {
    return new NamedThreadFactory( name, true );
  }

  @Override
  public Thread newThread( Runnable runnable )
  {
    Thread thread = new Thread( group, runnable, name + "-" + counter.incrementAndGet() );
    thread.setDaemon( daemon );
    return thread;
  }
}
