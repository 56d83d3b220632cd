package com.backendless.util.sync;

import com.backendless.util.SynchronizedExecutable;

import java.util.function.BiFunction;

/**
 * Runs code while holding the lock named by the params, across the back end's instances.
 */
public interface ISync
{
  <T, E extends Throwable> T execute( SynchronizedExecutable<T, E> executable, String... params ) throws E;

  <T, E extends Throwable> T execute( SynchronizedExecutable<T, E> executable, BiFunction<String, Thread, Runnable> lockWasNotReleasedInTimeHandler,
                                      String... params ) throws E;

  /**
   * Runs the code only if the lock is free now.
   */
  <T, E extends Throwable> T tryExecute( SynchronizedExecutable<T, E> executable, String... params ) throws E;
}
