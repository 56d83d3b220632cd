/*
 * Applies cache replication messages received from other peers: each message is deserialized,
 * ignored if it came from this process, and for UPDATE or REMOVE the named local entry is evicted
 * so it is not served stale.
 */
package com.backendless.cache.distribution;

import com.backendless.cache.CacheManager;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.BinaryJedisPubSub;

public class RedisCachePeerPubSub extends BinaryJedisPubSub {

  private static final Logger log = LoggerFactory.getLogger(RedisCachePeerPubSub.class.getSimpleName());

  @SuppressWarnings("unchecked")
  @Override
  public void onMessage(byte[] channel, byte[] message) {
    try {
      // Messages are Java-serialized RedisCachePeerMessage objects, the same form
      // RedisCacheReplicator publishes.
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(message));
      RedisCachePeerMessage peerMsg = (RedisCachePeerMessage) ois.readObject();
      ois.close();

      log.debug("got replication message {}", peerMsg);

      // skip messages published by this instance
      if (peerMsg.getId().equals(RedisCachePeerMessage.ID))
        return;

      Object key = peerMsg.getKey();

      Cache cache = CacheManager.getInstance().getCache(peerMsg.getCache(), peerMsg.getKeyType(), peerMsg.getValueType());
      Action action = peerMsg.getAction();
      boolean removed = false;
      // PUT and DELETE_ALL match no case, so they change nothing here.
      switch (action) {

        case UPDATE:
        case REMOVE:
          removed = cache.remove(key);
          log.debug("remove cache result {} for key {}", removed, key);
          break;
      }
    }
    catch (Exception e) {
      // Any failure is only logged, so one bad message does not end the subscription.
      log.error(e.getMessage(),e);
    }
  }
}
