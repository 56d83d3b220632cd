package com.backendless.coderunner;

public enum GlobalState {
  CLOUD,
  LOCAL
}
