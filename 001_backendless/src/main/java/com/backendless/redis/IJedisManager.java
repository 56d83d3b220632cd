package com.backendless.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.Pool;

public interface IJedisManager
{
  <T> T execute( Operation<T> operation );

  Jedis getJedis();

  void returnJedis( Jedis jedis );

  void returnBrokenJedis( Jedis jedis );

  int getNumberOfActiveConnections();

  Pool<Jedis> getPool();

  /**
   * What the keys of this Redis group's clients start with.
   */
  String getKeyPrefix();
}
