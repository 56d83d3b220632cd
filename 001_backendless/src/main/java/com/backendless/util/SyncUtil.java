package com.backendless.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared by the lock implementations.
 */
public final class SyncUtil
{
  public static final Logger logger = LoggerFactory.getLogger( "Sync" );

  private SyncUtil()
  {
  }
}
