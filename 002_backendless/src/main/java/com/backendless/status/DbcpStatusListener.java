package com.backendless.status;

import com.backendless.db.connection.pool.IConnectionPool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The database connection pools of this instance, by tag, for status reports.
 */
public class DbcpStatusListener {

  private static final DbcpStatusListener instance = new DbcpStatusListener();

  private final Map<String, IConnectionPool> pools = new ConcurrentHashMap<>();

  public static DbcpStatusListener getInstance() {
    return instance;
  }

  public Map<String, IConnectionPool> getPools() {
    return pools;
  }
}
