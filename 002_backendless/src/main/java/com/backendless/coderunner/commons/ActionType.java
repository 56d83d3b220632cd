package com.backendless.coderunner.commons;

public enum ActionType {
  ANALYSE_SERVER_CODE,
  REMOVE_EXECUTORS_FROM_CACHE
}
