/*
 * Serializable record of one cache-entry change, holding the action, cache name, key, value and
 * their types, stamped with the sender's id. The static ID is a random UUID made once when the
 * class loads, so all messages built in one JVM carry the same id.
 */
package com.backendless.cache.distribution;

import java.io.Serializable;
import java.util.UUID;

/**
 * A change of one cache entry, published to the other instances; ID tells this instance's own
 * messages apart.
 */
public class RedisCachePeerMessage implements Serializable {

  static final String ID = UUID.randomUUID().toString();

  /**
   * Copied from the static at construction, so a message deserialized on another instance still
   * holds the sender's id and not the receiver's.
   */
  private final String id = ID;
  private final Action action;
  private final String cache;
  private final Object key;
  private final Object value;
  private final Class keyType;
  private final Class valueType;

  public RedisCachePeerMessage(Action action, String cache, Object key, Object value, Class keyType, Class valueType) {
    this.action = action;
    this.cache = cache;
    this.key = key;
    this.value = value;
    this.keyType = keyType;
    this.valueType = valueType;
  }

  public String getId() {
    return id;
  }

  public Action getAction() {
    return action;
  }

  public String getCache() {
    return cache;
  }

  public Object getKey() {
    return key;
  }

  public Class getKeyType() {
    return keyType;
  }

  public Class getValueType() {
    return valueType;
  }

  @Override
  public String toString() {
    // The value is left out of the text, so logging a message prints only the action, cache name,
    // key and sender id.
    return action + " " + cache + " " + key + " from " + id;
  }
}
