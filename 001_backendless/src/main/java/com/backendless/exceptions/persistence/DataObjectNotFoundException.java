/*
 * Signals a missing entity, always with code 1000. The ID is formatted with %s, so a null ID reads
 * "Entity with ID null not found".
 */
package com.backendless.exceptions.persistence;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

public final class DataObjectNotFoundException extends BackendlessServerException
{
  private static final int CODE = 1000;
  private static final String MESSAGE_TEMPLATE = "Entity with ID %s not found";

  public DataObjectNotFoundException(String objectId)
  {
    super( new BackendlessExceptionMessage( CODE, String.format( MESSAGE_TEMPLATE, objectId ) ) );
  }
}
