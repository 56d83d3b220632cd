/*
 * Describes one configurable field of a service: its name and label, default value, hint, choice
 * options, whether it is required, its value type and its display position. Sorting a list of
 * these puts them in display order.
 */
package com.backendless.marketplace.model;

import com.backendless.commons.model.ConfigurationItemType;

/**
 * A service field that the application's configuration may set, as the console shows it; ordered
 * by order.
 */
public class BlConfigurationItemDescription implements Comparable<BlConfigurationItemDescription> {
  private String name;
  private String displayName;
  private String defaultValue;
  private String hint;
  /**
   * Kept and returned as the same array, without copying.
   */
  private String[] arrayOptions;
  private boolean required;
  private ConfigurationItemType type;
  private int order;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public String getHint() {
    return hint;
  }

  public void setHint(String hint) {
    this.hint = hint;
  }

  public String[] getArrayOptions() {
    return arrayOptions;
  }

  public void setArrayOptions(String[] arrayOptions) {
    this.arrayOptions = arrayOptions;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public ConfigurationItemType getType() {
    return type;
  }

  public void setType(ConfigurationItemType type) {
    this.type = type;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  @Override
  public int compareTo(BlConfigurationItemDescription other) {
    // Integer.compare avoids the overflow that order - other.order would hit, as with
    // Integer.MIN_VALUE minus 1. Items with equal order compare as equal, so a sorted set keeps
    // only one of them, while a stable list sort keeps their input order.
    return Integer.compare(order, other.order);
  }
}
