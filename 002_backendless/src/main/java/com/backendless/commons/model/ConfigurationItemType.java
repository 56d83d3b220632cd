package com.backendless.commons.model;

/**
 * Kind of value of a service's configuration item.
 */
public enum ConfigurationItemType {
  STRING,
  BOOL,
  DATE,
  CHOICE
}
