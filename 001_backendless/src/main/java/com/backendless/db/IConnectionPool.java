package com.backendless.db;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnectionPool
{
  Connection getConnection() throws SQLException;

  int getNumActive();

  void closePool() throws Exception;
}
