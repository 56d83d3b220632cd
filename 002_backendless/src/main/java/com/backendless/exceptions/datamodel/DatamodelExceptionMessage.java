/*
 * Adds nothing to its base class; it only gives data model error messages their own type.
 */
package com.backendless.exceptions.datamodel;

import com.backendless.commons.exception.BackendlessExceptionMessage;

/**
 * Messages of the data model's errors.
 */
public class DatamodelExceptionMessage extends BackendlessExceptionMessage {
  public DatamodelExceptionMessage(int code, String message) {
    super(code, message);
  }
}
