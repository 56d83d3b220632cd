/*
 * Serializable holder for one string value stored in the test command cache; setValue returns
 * this, so creating and filling a wrapper fit in one expression.
 */
package com.backendless.monitoring.commands;

import java.io.Serializable;

public class CacheValueWrapper implements Serializable {

  private static final long serialVersionUID = -7337417919371190807L;
  private String value;

  public String getValue() {
    return value;
  }

  public CacheValueWrapper setValue(String value) {
    this.value = value;
    return this;
  }

  @Override
  public String toString() {
    return "CacheValueWrapper{" +
            "value='" + value + '\'' +
            '}';
  }
}
