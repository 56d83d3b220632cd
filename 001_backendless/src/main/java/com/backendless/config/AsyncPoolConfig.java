package com.backendless.config;

/**
 * The back end's asynchronous executor pools; PoolEnum names them.
 */
public final class AsyncPoolConfig {

  public enum PoolEnum {
  }

  private AsyncPoolConfig() {
  }
}
