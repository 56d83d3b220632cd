/*
 * Plain list of action kinds, with no fields or behaviour.
 */
package com.backendless.coderunner.commons;

public enum ActionType {
  ANALYSE_SERVER_CODE,
  REMOVE_EXECUTORS_FROM_CACHE,
  ADD_EXTERNAL_HOSTS,
  DELETE_EXTERNAL_HOSTS,
  REMOVE_APP_HOSTS
}
