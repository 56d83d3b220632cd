package com.backendless.context;

/**
 * Provides the current user and application identifiers.
 */
public interface IContext
{
  /**
   * Returns the user ID for the given application.
   */
  String getUserId(String applicationId);

  /**
   * Returns the user token.
   */
  String getUserToken();

  /**
   * Returns the application ID.
   */
  String getAppId();
}
