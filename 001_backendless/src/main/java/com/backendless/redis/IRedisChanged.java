/*
 * Callbacks for reacting when the Redis setup, master or slave changes.
 */
package com.backendless.redis;

public interface IRedisChanged
{

  void changeRedisHandler();

  void changeMaster( String host, Integer port );

  void changeSlave( String host, Integer port );
}
