/*
 * Adapts any JDBC DataSource to the pool interface and serves connections straight from it. Pool
 * counts and closing work only when the source is a DBCP SharedPoolDataSource. For any other
 * source the counts report -1 and closePool does nothing.
 */
package com.backendless.db.connection.pool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;

public class DbCpConnectionPool implements IConnectionPool
{
  private DataSource dataSource;

  public DbCpConnectionPool( DataSource dataSource )
  {
    this.dataSource = dataSource;
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    return dataSource.getConnection();
  }

  @Override
  public int getNumActive()
  {
    if( dataSource instanceof SharedPoolDataSource )
    {
      return ((SharedPoolDataSource) dataSource).getNumActive();
    }
    else
    {
      // -1 marks that the count is unavailable, not that the pool is empty.
      return -1;
    }
  }

  @Override
  public int getMaxTotal()
  {
    if( dataSource instanceof SharedPoolDataSource )
    {
      // Reports the shared pool's configured default maximum total, a limit rather than a live
      // count.
      return ((SharedPoolDataSource) dataSource).getDefaultMaxTotal();
    }
    else
    {
      return -1;
    }
  }

  @Override
  public void closePool() throws Exception
  {
    if( dataSource instanceof SharedPoolDataSource )
    {
      SharedPoolDataSource sharedPoolDataSource = (SharedPoolDataSource) dataSource;
      sharedPoolDataSource.close();
    }
  }

  public DataSource getDataSource()
  {
    return dataSource;
  }
}
