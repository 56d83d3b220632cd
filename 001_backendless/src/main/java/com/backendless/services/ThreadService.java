package com.backendless.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the back end's per-thread state, so that a pooled thread can be given back clean.
 */
public final class ThreadService
{
  private static final List<ThreadLocal<?>> threadLocals = new CopyOnWriteArrayList<>();

  private ThreadService()
  {
  }

  public static <T> ThreadLocal<T> createNewThreadLocal( ThreadLocal<T> threadLocal )
  {
    threadLocals.add( threadLocal );
    return threadLocal;
  }
}
