package com.backendless.config.consul;

import com.backendless.config.ConfigHelper;
import com.backendless.config.EnvironmentKeys;
import com.orbitz.consul.Consul;
import com.orbitz.consul.KeyValueClient;

/**
 * One key-value client for the Consul agent that BL_CONSUL_URL names (a local agent when unset).
 */
public final class ConsulKeyValueClientManager
{
  private static KeyValueClient client;

  private ConsulKeyValueClientManager()
  {
  }

  public static synchronized KeyValueClient getOrCreate()
  {
    if( client == null )
    {
      String url = ConfigHelper.readEnv( EnvironmentKeys.BL_CONSUL_URL );
      client = Consul.builder().withUrl( url == null ? "http://127.0.0.1:8500" : url ).build().keyValueClient();
    }

    return client;
  }
}
