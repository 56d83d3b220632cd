/*
 * Checks that two nested execute calls whose keys fall on the same local Guava stripe still create
 * the inner key in Redis while the inner body runs.
 */
package com.backendless.util.sync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.backendless.context.Context;
import com.google.common.util.concurrent.Striped;

import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * The lock against the real Redis on 127.0.0.1:6379.
 */
class RedissonReentrantLockTest {

  @Test
  @SuppressWarnings("unchecked")
  void nestedMonitorOnTheSameStripeTakesItsOwnRemoteLock() throws Exception {
    // The private static stripe table is read by reflection, so the test can search for a key that
    // collides with outer.
    Field locksField = RedissonReentrantLock.class.getDeclaredField("locks");
    locksField.setAccessible(true);
    Striped<Lock> locks = (Striped<Lock>) locksField.get(null);
    String appId = Context.getAppId();
    String other = null;
    // Tries inner1, inner2 and so on, stopping at the first key on the same stripe as outer; the
    // loop has no upper bound.
    for (int i = 1; other == null; i++) {
      if (locks.get("bckls_sync_key_outer" + appId) == locks.get("bckls_sync_key_inner" + i + appId)) {
        other = "inner" + i;
      }
    }
    String inner = other;

    RedissonReentrantLock sync = new RedissonReentrantLock();
    try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
      // The inner body checks whether the Redis key built from the prefix, the name and the app id
      // exists, and the outer call returns that boolean.
      boolean innerLocked = sync.execute(() -> sync.execute(() -> jedis.exists("bckls_sync_key_" + inner + appId), inner), "outer");
      assertTrue(innerLocked, "the inner monitor is locked in Redis while its body runs");
    }
  }
}
