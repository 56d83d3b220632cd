/* Stand-in for the customers' SDK, which no package registry serves: the base class that handlers of these events extend. */
package com.backendless.servercode.handler;

import com.backendless.servercode.ExecutionResult;
import com.backendless.servercode.RunnerContext;

import java.util.List;

public abstract class DataHandler<T> {
  public void beforeCreate(RunnerContext context, T object) throws Exception {
  }

  public void afterCreate(RunnerContext context, T object, ExecutionResult<T> result) throws Exception {
  }

  public void beforeUpdate(RunnerContext context, T object) throws Exception {
  }

  public void afterUpdate(RunnerContext context, T object, ExecutionResult<T> result) throws Exception {
  }

  public void beforeRemove(RunnerContext context, Object id) throws Exception {
  }

  public void afterRemove(RunnerContext context, Object id, ExecutionResult<Long> result) throws Exception {
  }

  public void beforeFindById(RunnerContext context, Object id, String[] relations) throws Exception {
  }

  public void afterFindById(RunnerContext context, Object id, String[] relations, ExecutionResult<T> result) throws Exception {
  }

  public void beforeFind(RunnerContext context, String query) throws Exception {
  }

  public void afterFind(RunnerContext context, String query, ExecutionResult<List<T>> result) throws Exception {
  }

  public void beforeFirst(RunnerContext context, String[] relations, Integer relationsDepth, String[] properties) throws Exception {
  }

  public void afterFirst(RunnerContext context, String[] relations, Integer relationsDepth, String[] properties, ExecutionResult<T> result) throws Exception {
  }

  public void beforeLast(RunnerContext context, String[] relations, Integer relationsDepth, String[] properties) throws Exception {
  }

  public void afterLast(RunnerContext context, String[] relations, Integer relationsDepth, String[] properties, ExecutionResult<T> result) throws Exception {
  }
}
