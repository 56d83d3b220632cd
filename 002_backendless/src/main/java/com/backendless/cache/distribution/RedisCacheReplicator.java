/*
 * Publishes local cache removals and updates to other peers. JCache listener callbacks turn each
 * event into a RedisCachePeerMessage, serialize it with Java serialization and publish it on one
 * fixed channel through the shared write client. startListener subscribes a RedisCachePeerPubSub
 * to the same channel on its own thread, and that subscriber evicts the entry on receiving peers.
 * Publishing never throws into the cache, since every failure is logged and skipped.
 */
package com.backendless.cache.distribution;

import com.backendless.config.RedisConfig;
import com.backendless.redis.JedisClientManager2Write;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.cache.configuration.Configuration;
import javax.cache.event.CacheEntryEvent;
import javax.cache.event.CacheEntryListenerException;
import javax.cache.event.CacheEntryRemovedListener;
import javax.cache.event.CacheEntryUpdatedListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisCacheReplicator<K, V> implements CacheEntryRemovedListener<K, V>, CacheEntryUpdatedListener<K, V>, Serializable {

  private static final Logger log = LoggerFactory.getLogger(RedisCacheReplicator.class.getSimpleName());

  /**
   * Shared by every replicator instance and by the listener thread; being static, it is not part
   * of the serialized listener.
   */
  private static final JedisClientManager2Write jedisClientManager2Write = JedisClientManager2Write.getInstance(RedisConfig.Type.cache);

  private static final String CHANNEL = "ehcache";

  @Override
  public void onRemoved(Iterable<CacheEntryEvent<? extends K, ? extends V>> cacheEntryEvents) {
    notify(cacheEntryEvents, Action.REMOVE);
  }

  private void notify(Iterable<CacheEntryEvent<? extends K, ? extends V>> cacheEntryEvents, Action action) {
    log.debug("got on action {}", action);

    // Key and value types come from the source cache's configuration, so the receiver can look up
    // the cache with matching types.
    cacheEntryEvents.forEach(event -> notify(
            action,
            event.getSource().getName(),
            event.getKey(),
            event.getOldValue(),
            event.getValue(),
            event.getSource().getConfiguration(Configuration.class).getKeyType(),
            event.getSource().getConfiguration(Configuration.class).getValueType()));
  }

  private static void notify(Action action, String cacheName, Object objectKey, Object oldValue, Object objectValue, Class keyType, Class valueType) {
    try {
      RedisCachePeerMessage message = new RedisCachePeerMessage(action, cacheName, objectKey, objectValue, keyType, valueType);
      log.debug("send {} with message {}", action, message);

      ByteArrayOutputStream baos = new ByteArrayOutputStream(4 * 1024);
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(message);

      byte[] byteMessage = baos.toByteArray();
      oos.close();

      // The channel name bytes use the platform default charset, the same conversion the
      // subscriber uses in startListener.
      jedisClientManager2Write.execute(jedis -> jedis.publish(CHANNEL.getBytes(), byteMessage));
    } catch (Throwable t) {
      log.error("Exception on replication. " + t.getMessage() + ". Continuing...", t);
    }
  }

  public static void startListener() {
    // subscribe blocks for as long as the subscription lasts, so it runs on a dedicated thread;
    // each call starts another subscribing thread.
    Thread listenerThread = new Thread(() ->
        jedisClientManager2Write.getJedis().subscribe(new RedisCachePeerPubSub(), CHANNEL.getBytes()));

    listenerThread.setName("Cache Replicator");
    listenerThread.start();
  }

  @Override
  public void onUpdated(Iterable<CacheEntryEvent<? extends K, ? extends V>> cacheEntryEvents) throws CacheEntryListenerException {
    notify(cacheEntryEvents, Action.UPDATE);
  }

}
