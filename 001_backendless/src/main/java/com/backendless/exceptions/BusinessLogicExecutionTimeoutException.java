/*
 * Server exception with code 15000, raised when custom business logic runs past its time limit;
 * the limit in seconds is formatted into the message.
 */
package com.backendless.exceptions;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

public class BusinessLogicExecutionTimeoutException extends BackendlessServerException {

  private static final int CODE = 15000;
  private static final String MESSAGE_TMP = "Custom business logic execution has been terminated because it did not complete in permitted time - %d seconds";

  public BusinessLogicExecutionTimeoutException(int executionTimeout) {
    // e.g. 20 yields "... permitted time - 20 seconds".
    super(new BackendlessExceptionMessage(CODE, String.format(MESSAGE_TMP, executionTimeout)));
  }
}
