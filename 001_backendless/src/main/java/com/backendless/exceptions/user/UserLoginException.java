/*
 * Exception raised when a user login is refused. The constructor accepts only the nested Messages
 * type, whose constructor is private, so only the constants below and the FAILED_EXTERNAL_AUTH
 * factory can supply its message. Codes fall in the 3000 to 3113 range and are not sequential.
 */
package com.backendless.exceptions.user;

import com.backendless.commons.exception.BackendlessExceptionMessage;
import com.backendless.commons.exception.BackendlessServerException;

public class UserLoginException extends BackendlessServerException
{

  public UserLoginException(Messages message)
  {
    super( message );
  }

  public static class Messages extends BackendlessExceptionMessage
  {

    /**
     * Private, so no code outside this class can create new login messages.
     */
    private Messages(int value, String message)
    {
      super( value, message );
    }

    public static final Messages USER_COULD_NOT_BE_LOGGED_IN = new Messages(3000, "User cannot be logged in");
    public static final Messages NO_USER_SETTINGS = new Messages(3001, "Missing login configuration. Possibly invalid version or application");
    public static final Messages USER_LOGGED_IN = new Messages(3002, "User is already logged in from another device/computer. The application is configured to disable multiple concurrent logins with the same user credentials.");
    public static final Messages WRONG_PASSWORD_OR_LOGIN = new Messages(3003, "Invalid login or password");
    public static final Messages WRONG_SOCIAL_IDENTITY = new Messages(3004, "Wrong social identity for user account");
    /**
     * The constants are not in code order: 3036 is declared before 3034.
     */
    public static final Messages LOCKED_DUE_MANY_FAILS = new Messages(3036, "Unable to login. User account is locked out due to too many failed logins.");
    public static final Messages LOGIN_LOCKED= new Messages(3034, "Unable to login. User logins are disabled for the specified version of the application.");
    public static final Messages LOGIN_OR_PASSWORD_EMPTY = new Messages(3006, "Login or password is missing or null.");
    public static final Messages TO_MANY_USERS_LOGGED_IN = new Messages(3044, "Unable to login. Multiple login limit for the same user account has been reached");
    public static final Messages INVALID_EXTERNAL_AUTH_URL = new Messages(3053, "External authentication failed with message: URL is invalid");
    public static final Messages EMAIL_NOT_CONFIRMED = new Messages(3087, "User cannot login - email address must be confirmed first");
    public static final Messages ACCOUNT_DISABLED = new Messages(3090, "User cannot login - account is disabled");
    public static final Messages LOGIN_WITH_GUEST_CREDENTIALS = new Messages(3113, "Guests cannot be logged in. Register a user first");

    /**
     * Builds a new instance per call, e.g. "timeout" gives "External authentication failed with
     * message 'timeout'"; a null argument prints as 'null'.
     */
    public static Messages FAILED_EXTERNAL_AUTH(String message)
    {
      return new Messages(3052, String.format("External authentication failed with message '%s'", message ));
    }
  }
}
