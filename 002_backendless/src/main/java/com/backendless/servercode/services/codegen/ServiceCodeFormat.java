package com.backendless.servercode.services.codegen;

/**
 * Client code formats generated from a service's description.
 */
public enum ServiceCodeFormat {
  android(1),
  ios(2),
  js(3);

  private final int id;

  ServiceCodeFormat(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}
