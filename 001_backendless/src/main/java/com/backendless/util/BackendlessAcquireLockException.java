package com.backendless.util;

/**
 * The lock is held by someone else.
 */
public class BackendlessAcquireLockException extends RuntimeException
{
  public BackendlessAcquireLockException()
  {
    super( "Could not acquire lock" );
  }
}
