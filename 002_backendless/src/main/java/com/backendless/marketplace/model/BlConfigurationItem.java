package com.backendless.marketplace.model;

/**
 * A configured value of a service field, by field name.
 */
public class BlConfigurationItem {
  private String name;
  private String value;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
