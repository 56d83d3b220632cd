/*
 * Raised when a method named by the caller is already in debug mode; the constructor always uses
 * code 16017 and concatenates the method name into the message text.
 */
package com.backendless.exceptions;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

public class MethodAlreadyCalledInDebugException extends BackendlessServerException
{
  public MethodAlreadyCalledInDebugException( String methodName )
  {
    super( new BackendlessExceptionMessage( 16017, "You already have the called method '" + methodName + "' in debug mode. Try later or check you breakpoints." ) );
  }
}
