package com.backendless.redis;

import redis.clients.jedis.Jedis;

/**
 * Work done with one Redis connection.
 */
@FunctionalInterface
public interface Operation<T>
{
  T execute( Jedis jedis );
}
