/*
 * Reads configuration values from Consul's key-value store and lets callers watch a path for
 * changes. A dotted path such as a.b.c becomes the Consul key a/b/c for both single reads and
 * watches. Watches use one started KVCache per dotted path, held in a map shared by all instances.
 * subscribe attaches a listener to that cache; unsubscribe drops it from the map, detaches every
 * listener and stops it.
 */
package com.backendless.config.consul;

import com.backendless.config.ConfigHelper;
import com.backendless.config.ConfigProvider;
import com.orbitz.consul.cache.KVCache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class ConsulConfigProvider implements ConfigProvider
{
  private static final ConcurrentHashMap<String, KVCache> consulKVCaches = new ConcurrentHashMap<>();

  @Override
  public void subscribe( String dotPath, Consumer<Map<String, Optional<String>>> callback )
  {
    KVCache kvCache = getOrCreateKVCache( dotPath, () -> getSlashConfigPath( dotPath ) );
    subscribe( kvCache, callback );
  }

  @Override
  public void unsubscribe( String dotPath )
  {
    // Also goes through getOrCreateKVCache, so for a path with no cache one is created and
    // started, then stopped at once.
    KVCache kvCache = getOrCreateKVCache( dotPath, () -> getSlashConfigPath( dotPath ) );
    unsubscribe( kvCache, dotPath );
  }

  private void unsubscribe( KVCache kvCache, String path )
  {
    consulKVCaches.remove( path );
    kvCache.getListeners().forEach( kvCache::removeListener );
    kvCache.stop();
  }

  private void subscribe( KVCache kvCache, Consumer<Map<String, Optional<String>>> callback )
  {
    // Each cache update is converted to a key-to-Optional map before the callback sees it; an
    // entry with no value maps to an empty Optional.
    kvCache.addListener( map -> callback.accept( map.entrySet().stream()
                                                    .collect( Collectors.toMap( Map.Entry::getKey, e -> e.getValue().getValueAsString() ) ) ) );
  }

  @Override
  public String getConfigValue( String dotPath, String defaultValue )
  {
    // The Consul lookup runs on every call and before readEnvOrElse, because its result is passed
    // in as an argument.
    return ConfigHelper.readEnvOrElse( dotPath, getValueFromConsul( getSlashConfigPath( dotPath ), defaultValue ) );
  }

  private String getValueFromConsul( String slashPath, String defaultValue )
  {
    // An absent key yields defaultValue, but a key present with no value yields null, not the
    // default; a present value is trimmed, so " 8080 " becomes "8080".
    return ConsulKeyValueClientManager.getOrCreate().getValue( slashPath )
                                      .map( value -> value.getValueAsString().map( String::trim ).orElse( null ) )
                                      .orElse( defaultValue );
  }

  private String getSlashConfigPath( String dotPath )
  {
    return dotPath.replace( ".", "/" );
  }

  private KVCache getOrCreateKVCache( String path, Supplier<String> keySupplier )
  {
    // computeIfAbsent keeps at most one cache per path in the map, so repeated subscribes share it
    // and keySupplier runs only when a cache is created.
    return consulKVCaches.computeIfAbsent( path, key -> {
      KVCache cache = KVCache.newCache( ConsulKeyValueClientManager.getOrCreate(), keySupplier.get(), 50 );
      cache.start();
      return cache;
    } );
  }
}
