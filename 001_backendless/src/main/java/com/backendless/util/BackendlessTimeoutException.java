/*
 * Unchecked exception that carries only the caller's message, with no cause.
 */
package com.backendless.util;

public class BackendlessTimeoutException extends RuntimeException
{
  public BackendlessTimeoutException( String message )
  {
    super( message );
  }
}
