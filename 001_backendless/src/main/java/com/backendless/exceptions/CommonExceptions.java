/*
 * Holds one general server exception type and its catalogue of messages, each pairing a code in
 * the 8000s with text. Fixed messages are shared constants, while factory methods build a new
 * message that embeds a name, a value or the caller's own text. A caller passes either kind to the
 * constructor.
 */
package com.backendless.exceptions;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

public class CommonExceptions extends BackendlessServerException {

  public CommonExceptions(BackendlessExceptionMessage message) {
    super(message);
  }

  public static class Messages extends BackendlessExceptionMessage {

    /**
     * Shares code 8000 with INVALID_URL_RANGE, so only the text tells the two apart.
     */
    public static final Messages INVALID_VALUE_RANGE = new Messages( 8000,"Invalid value range");

    public static final Messages INVALID_URL_RANGE = new Messages( 8000,"Invalid value range : Length of urlPrefix name can not be bigger than 45 symbols");

    /**
     * Codes 8003 and 8008 also have factories below that append the property name to the same
     * text.
     */
    public static final Messages INVALID_DATE_FORMAT = new Messages( 8003,"Invalid date format");

    public static final Messages INVALID_EMAIL = new Messages( 8004,"Invalid email");

    public static final Messages TOO_MANY_APPLICATION = new Messages(8005,"Too many applications");

    public static final Messages REQUIRED_FIELDS_EMPTY = new Messages(8007,"Column should not contain empty values.");

    public static final Messages INVALID_DATE_RANGE = new Messages(8008,"Invalid date range");

    public static final Messages LINK_IS_NOT_ACTIVE = new Messages(8020, "The link is not active.");

    public static final Messages DEFAULT_USER_ID = new Messages(8021, "Cannot save email settings with default UserId");

    public static final Messages MISSING_APPLICATION_ID_HEADER = new Messages(8022, "Missing 'application-id' header");

    public static final Messages INVALID_CONTENT_TYPE = new Messages(8048, "The header 'ContentType' is wrong or missing. Make sure to add 'Content-Type:application/json' header");

    public static final Messages INVALID_ENTITY = new Messages(8049, "Entity can't be empty");

    /**
     * Protected, so subclasses can add their own codes beside these.
     */
    protected Messages(int value, String message) {
      super(value, message);
    }

    /**
     * e.g. "demo" gives "Application 'demo' already exists".
     */
    public static Messages APPLICATION_ALREADY_EXISTS(String applicationName) {
      return new Messages(8012, String.format("Application '%s' already exists", applicationName));
    }

    public static Messages INVALID_DATE_RANGE(String propertyName) {
      return new Messages(8008, "Invalid date range for property " + propertyName);
    }

    public static Messages INVALID_DATE_FORMAT(String propertyName) {
      return new Messages(8003, "Invalid date format for property " + propertyName);
    }

    public static Messages INVALID_CUSTOM_REGEX(String customRegex) {
      return new Messages(8013, "Invalid custom regex supplied: " + customRegex + " . Please, use Java regex syntax for specifying custom regex.");
    }

    public static Messages MISSING_FIELD(String name) {
      return new Messages(8010, "Missing field '" + name + "'");
    }

    /**
     * Passes the caller's text through unchanged under code 8011.
     */
    public static Messages ERROR(String message){
      return new Messages(8011, message);
    }

    /**
     * Like ERROR, uses the caller's text as it is, here under code 8006.
     */
    public static Messages INVALID_SUBSCRIPTION(String message) {
      return new Messages(8006, message);
    }

    /**
     * %s prints the long as text, e.g. 40 gives "App name is bigger than 40 symbols".
     */
    public static Messages APPLICATION_NAME_TOO_LONG(long lengthName) {
      return new Messages(8009, String.format("App name is bigger than %s symbols", lengthName));
    }
  }
}
