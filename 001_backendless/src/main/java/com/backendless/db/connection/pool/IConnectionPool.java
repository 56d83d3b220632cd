/*
 * Abstracts a source of JDBC connections that can report its usage and be shut down.
 */
package com.backendless.db.connection.pool;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnectionPool
{
  Connection getConnection() throws SQLException;

  int getNumActive();

  int getMaxTotal();

  void closePool() throws Exception;
}
