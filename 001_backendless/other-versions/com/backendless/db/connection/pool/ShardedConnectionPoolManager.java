/*
 * Routes each database name to its shard and lends connections from a per-shard DBCP pool built
 * from the shard settings in ConnectionConfig. getConnection maps the database to a shard, borrows
 * under the read lock, then may switch the catalog to the database name. Subclasses supply the
 * pool-name prefix through the constructor. reload tears down every pool and rebuilds from the
 * re-read config, and the active and maximum counts are summed over all shard pools.
 */
package com.backendless.db.connection.pool;

import com.backendless.config.ConnectionConfig;
import com.backendless.db.ConnectionParameters;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.dbcp2.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ShardedConnectionPoolManager implements IConnectionPool {

  private static final Logger log = LoggerFactory.getLogger("ShardingLogger");

  /**
   * Keyed by shard name; computeIfAbsent on this ConcurrentHashMap builds at most one pool per
   * shard even when first requests race.
   */
  private final Map<String, IConnectionPool> shardPool = new ConcurrentHashMap<>();
  private final String poolPrefix;
  private final ConnectionConfig connectionConfig;
  // Borrowing takes the read lock and reload the write lock, so no caller borrows from a pool that
  // reload is closing or builds one from the config being replaced.
  private final ReentrantReadWriteLock reloadLock = new ReentrantReadWriteLock();

  ShardedConnectionPoolManager(ConnectionConfig connectionConfig, String poolPrefix) {
    this.connectionConfig = connectionConfig;
    this.poolPrefix = poolPrefix;
    // Pools for every configured shard are created here, so a missing driver fails construction
    // instead of the first borrow.
    initPools(poolPrefix);
  }

  private void initPools(String poolPrefix) {
    List<String> shards = this.connectionConfig.getShards();
    log.info("Shards for pool '" + poolPrefix + "' " + shards);
    shards.forEach(this::getPoolForShard);
  }

  @Override
  public Connection getConnection(String databaseName) {
    return getConnection(databaseName, true);
  }

  public Connection getConnection(String databaseName, boolean setCatalog) {
    Connection connection;
    reloadLock.readLock().lock();
    try {
      // Both the shard lookup and the borrow stay inside the read lock, because reload replaces
      // the config and the pool map together.
      String shardName = this.connectionConfig.getShard(databaseName);
      connection = getPoolForShard(shardName).getConnection(databaseName);
    } finally {
      reloadLock.readLock().unlock();
    }
    // The catalog is switched outside the lock; on failure the connection is closed and the
    // SQLException is rethrown unchecked, but a failing close throws its own exception instead.
    if (setCatalog) {
      try {
        connection.setCatalog(databaseName);
      } catch (SQLException e) {
        try {
          connection.close();
        } catch (SQLException e1) {
          throw new RuntimeException(e1);
        }
        throw new RuntimeException(e);
      }
    }

    return connection;
  }

  private IConnectionPool getPoolForShard(String shardName) {
    return this.shardPool.computeIfAbsent(shardName, this::createConnectionPool);
  }

  @Override
  public int getNumActive() {
    // Read without the reload lock; e.g. two shards with 3 and 5 active connections give 8.
    return shardPool.values().stream().mapToInt(IConnectionPool::getNumActive).sum();
  }

  @Override
  public int getMaxTotal() {
    return shardPool.values().stream().mapToInt(IConnectionPool::getMaxTotal).sum();
  }

  @Override
  public void closePool(String shardName) {
    // The shard must already have a pool; an unknown name finds no entry and the call fails with
    // NullPointerException.
    this.shardPool.get(shardName).closePool(shardName);
  }

  private IConnectionPool createConnectionPool(String shardName) {
    ConnectionParameters connectionParameters = this.connectionConfig.getShardConnectionParameters(shardName);

    DriverAdapterCPDS driverDS = new DriverAdapterCPDS();
    driverDS.setUrl(connectionParameters.getUrl());
    driverDS.setUser(connectionParameters.getLogin());
    driverDS.setPassword(connectionParameters.getPassword());

    Properties properties = new Properties();
    // Passed to the JDBC driver on every connection in this pool, fixing UTF-8 transfer and the
    // utf8mb4 collation.
    properties.setProperty("characterEncoding", "utf-8");
    properties.setProperty("connectionCollation", "utf8mb4_unicode_520_ci");
    driverDS.setConnectionProperties(properties);

    // A missing driver class is logged and thrown, so no pool without a driver is built or cached.
    try {
      driverDS.setDriver(connectionParameters.getDriver());
    } catch (ClassNotFoundException e) {
      log.error(e.getMessage(), e);
      throw new IllegalStateException(e.getMessage(), e);
    }

    SharedPoolDataSource spds = new SharedPoolDataSource();
    spds.setConnectionPoolDataSource(driverDS);
    spds.setDefaultTestOnBorrow(true);
    spds.setDefaultTestWhileIdle(true);
    spds.setDefaultBlockWhenExhausted(connectionParameters.isBlockWhenExhausted());
    spds.setDefaultMaxTotal(connectionParameters.getMaxActive());
    spds.setDefaultMaxIdle(connectionParameters.getMaxIdle());
    spds.setDefaultMinIdle(connectionParameters.getMinIdle());
    // Connections default to read-uncommitted isolation, so reads can see other transactions'
    // uncommitted changes.
    spds.setDefaultTransactionIsolation(java.sql.Connection.TRANSACTION_READ_UNCOMMITTED);
    // Each eviction run may test as many idle connections as the pool's maximum, e.g. 20 for a
    // maxActive of 20.
    spds.setDefaultNumTestsPerEvictionRun(connectionParameters.getMaxActive());
    spds.setDefaultMinEvictableIdleTimeMillis(connectionParameters.getIdleTimeout());
    spds.setDefaultTimeBetweenEvictionRunsMillis(connectionParameters.getIdleTestPeriod());
    spds.setValidationQuery("SELECT 1");

    driverDS.setLogWriter(spds.getLogWriter());

    // The pool name is the prefix plus the shard, e.g. prefix "app_" and shard "s1" give "app_s1".
    return new DbCpConnectionPool(this.poolPrefix + shardName, spds, shardName);
  }

  /**
   * Every pool is closed and dropped before the config is re-read, and pools are then rebuilt for
   * the new shard list. getConnection waits while this runs.
   */
  public synchronized void reload() {
    reloadLock.writeLock().lock();
    try {
      // Each pool is closed with its own shard name before the map is cleared, so no old pool
      // survives the reload.
      this.shardPool.forEach((shardName, pool) -> pool.closePool(shardName));
      this.shardPool.clear();

      // Pools are rebuilt at once from the new shard list, so shards dropped from the config get
      // no pool and new shards are ready before borrowing resumes.
      this.connectionConfig.reload();
      this.connectionConfig.getShards().forEach(this::getPoolForShard);
    } finally {
      reloadLock.writeLock().unlock();
    }
  }

}
