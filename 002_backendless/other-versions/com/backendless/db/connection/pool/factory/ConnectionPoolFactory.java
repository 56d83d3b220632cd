/*
 * Builds a database connection pool for one configured database. createConnectionPool reads the
 * URL, login, password and driver class for the database into a DBCP DriverAdapterCPDS. It then
 * wraps that adapter in a SharedPoolDataSource whose size, idle limits and eviction timing come
 * from the same connection parameters. The result is returned inside a DbCpConnectionPool tagged
 * with the caller's tag. The factory keeps no state between calls, so each call builds a separate
 * pool, and it is reached only through the eagerly created instance.
 */
package com.backendless.db.connection.pool.factory;

import com.backendless.config.ConnectionConfig;
import com.backendless.db.ConnectionParameters;
import com.backendless.db.Databases;
import com.backendless.db.connection.pool.DbCpConnectionPool;
import com.backendless.db.connection.pool.IConnectionPool;
import com.backendless.util.logger.Logger;

import org.apache.commons.dbcp2.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;

public class ConnectionPoolFactory
{
  /**
   * Created when the class loads; the private constructor below keeps this the only instance.
   */
  private static final ConnectionPoolFactory instance = new ConnectionPoolFactory();

  public static ConnectionPoolFactory getInstance()
  {
    return instance;
  }

  private ConnectionPoolFactory()
  {
    //disabled
  }

  public IConnectionPool createConnectionPool( String tag, Databases database )
  {
    ConnectionParameters connectionParameters = ConnectionConfig.getInstance().getConnectionParameters( database );

    DriverAdapterCPDS driverDS = new DriverAdapterCPDS();
    driverDS.setUrl( connectionParameters.getUrl() );
    driverDS.setUser( connectionParameters.getLogin() );
    driverDS.setPassword( connectionParameters.getPassword() );

    // A missing driver class is logged and thrown, so no pool without a driver is returned.
    try
    {
      driverDS.setDriver( connectionParameters.getDriver() );
    }
    catch( ClassNotFoundException e )
    {
      Logger.error( e.getMessage(), e );
      throw new IllegalStateException( e.getMessage(), e );
    }

    //Wrapping the parent CPDS with a SharedPoolDataSource, which keeps
    //all PooledConnections requested from it in one shared pool
    SharedPoolDataSource spds = new SharedPoolDataSource();
    spds.setConnectionPoolDataSource( driverDS );
    // Both connection tests run the "SELECT 1" validation query set further down, so idle or
    // borrowed connections that fail it are discarded.
    spds.setDefaultTestOnBorrow( true );
    spds.setDefaultTestWhileIdle( true );
    // Once the pool holds maxActive connections, a borrower waits for one to be returned instead
    // of failing at once.
    spds.setDefaultBlockWhenExhausted( true );
    spds.setDefaultMaxTotal( connectionParameters.getMaxActive() );
    spds.setDefaultMaxIdle( connectionParameters.getMaxIdle() );
    spds.setDefaultMinIdle( connectionParameters.getMinIdle() );
    spds.setDefaultTransactionIsolation( 1 );
    // Setting tests per eviction run to maxActive lets one eviction pass examine as many idle
    // connections as the pool can hold.
    spds.setDefaultNumTestsPerEvictionRun( connectionParameters.getMaxActive() );
    spds.setDefaultMinEvictableIdleTimeMillis( connectionParameters.getIdleTimeout() );
    spds.setDefaultTimeBetweenEvictionRunsMillis( connectionParameters.getIdleTestPeriod() );

    spds.setValidationQuery( "SELECT 1" );
    // The adapter writes its log to the same writer as the pool data source.
    driverDS.setLogWriter( spds.getLogWriter() );
    return new DbCpConnectionPool( tag, spds, database );
  }
}
