package com.backendless.util;

/**
 * Code run under a lock.
 */
@FunctionalInterface
public interface SynchronizedExecutable<T, E extends Throwable>
{
  T apply() throws E;
}
