/*
 * Kinds of cache change carried in replication messages between peers.
 */
package com.backendless.cache.distribution;

public enum Action {
  PUT,
  UPDATE,
  REMOVE,
  DELETE_ALL
}
