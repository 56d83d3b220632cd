package com.backendless.cache;

import com.github.benmanes.caffeine.jcache.spi.CaffeineCachingProvider;

import javax.cache.Cache;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

/**
 * The back end's named caches, kept in memory by Caffeine's JCache provider (Redisson's provider
 * is on the class path too).
 */
public class CacheManager {

  private static final CacheManager instance = new CacheManager();

  private final javax.cache.CacheManager cacheManager = Caching.getCachingProvider(CaffeineCachingProvider.class.getName()).getCacheManager();

  public static CacheManager getInstance() {
    return instance;
  }

  /**
   * The cache of that name, made on first use for the given key and value types.
   */
  public synchronized <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType) {
    Cache<K, V> cache = cacheManager.getCache(name, keyType, valueType);
    return cache != null ? cache : cacheManager.createCache(name, new MutableConfiguration<K, V>().setTypes(keyType, valueType));
  }
}
