package com.backendless.coderunner.commons.definition;

/**
 * When a handler runs: before the operation, after it with its result, or as the operation itself.
 */
public enum Type {
  BEFORE,
  AFTER,
  ACTION
}
