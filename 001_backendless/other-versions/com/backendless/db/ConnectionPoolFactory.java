/*
 * Builds a database connection pool from the parameters configured for the given database. A dbcp2
 * driver adapter supplies the physical connections, and a SharedPoolDataSource pools them inside a
 * DbCpConnectionPool. Each call makes a new pool, and the factory keeps no state of its own.
 */
package com.backendless.db;

import com.backendless.config.ConnectionConfig;
import com.backendless.util.logger.Logger;

import java.sql.Connection;

import org.apache.commons.dbcp2.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;

public class ConnectionPoolFactory
{
  private static final ConnectionPoolFactory instance = new ConnectionPoolFactory();

  public static ConnectionPoolFactory getInstance()
  {
    return instance;
  }

  private ConnectionPoolFactory()
  {
  }

  public IConnectionPool createConnectionPool( Databases database )
  {
    ConnectionParameters connectionParameters = ConnectionConfig.getInstance().getConnectionParameters( database );

    DriverAdapterCPDS driverDS = new DriverAdapterCPDS();

    driverDS.setUrl( connectionParameters.getUrl() );
    driverDS.setUser( connectionParameters.getLogin() );
    driverDS.setPassword( connectionParameters.getPassword() );

    try
    {
      // setDriver loads the driver class by name; if the class is missing, the error is logged and
      // rethrown unchecked, so no pool is built.
      driverDS.setDriver( connectionParameters.getDriver() );
    }
    catch( ClassNotFoundException e )
    {
      Logger.error( e.getMessage(), e );
      throw new IllegalStateException( e.getMessage(), e );
    }

    SharedPoolDataSource spds = new SharedPoolDataSource();
    spds.setConnectionPoolDataSource( driverDS );

    // Each connection is checked with the "SELECT 1" validation query when it is borrowed and
    // while it sits idle.
    spds.setDefaultTestOnBorrow( true );
    spds.setDefaultTestWhileIdle( true );

    // When all maxActive connections are in use, borrowers wait instead of failing.
    spds.setDefaultBlockWhenExhausted( true );
    spds.setDefaultMaxTotal( connectionParameters.getMaxActive() );
    spds.setDefaultMaxIdle( connectionParameters.getMaxIdle() );
    spds.setDefaultMinIdle( connectionParameters.getMinIdle() );
    // With READ_UNCOMMITTED, reads can see changes that other transactions have not committed.
    spds.setDefaultTransactionIsolation( Connection.TRANSACTION_READ_UNCOMMITTED );
    spds.setDefaultNumTestsPerEvictionRun( connectionParameters.getMaxActive() );
    // Connections idle longer than idleTimeout ms can be evicted by a run every idleTestPeriod ms;
    // a non-positive period means no eviction runs.
    spds.setDefaultMinEvictableIdleTimeMillis( connectionParameters.getIdleTimeout() );
    spds.setDefaultTimeBetweenEvictionRunsMillis( connectionParameters.getIdleTestPeriod() );
    spds.setValidationQuery( "SELECT 1" );

    driverDS.setLogWriter( spds.getLogWriter() );

    return new DbCpConnectionPool( spds );
  }
}
