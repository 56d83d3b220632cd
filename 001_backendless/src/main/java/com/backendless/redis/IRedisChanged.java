package com.backendless.redis;

public interface IRedisChanged
{

  void changeRedisHandler();

  void changeMaster( String hash, Integer port );

  void changeSlave( String hash, Integer port );
}
