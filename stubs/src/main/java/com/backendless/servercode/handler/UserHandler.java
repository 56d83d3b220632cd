/* Stand-in for the customers' SDK, which no package registry serves: the base class that handlers of these events extend. */
package com.backendless.servercode.handler;

import com.backendless.servercode.ExecutionResult;
import com.backendless.servercode.RunnerContext;

import java.util.Map;

public abstract class UserHandler {
  public void beforeRegister(RunnerContext context, Map<String, Object> user) throws Exception {
  }

  public void afterRegister(RunnerContext context, Map<String, Object> user, ExecutionResult<Map<String, Object>> result) throws Exception {
  }

  public void beforeLogin(RunnerContext context, String login, String password) throws Exception {
  }

  public void afterLogin(RunnerContext context, String login, String password, ExecutionResult<Map<String, Object>> result) throws Exception {
  }

  public void beforeUpdate(RunnerContext context, Map<String, Object> user) throws Exception {
  }

  public void afterUpdate(RunnerContext context, Map<String, Object> user, ExecutionResult<Map<String, Object>> result) throws Exception {
  }

  public void beforeRemove(RunnerContext context, String userId) throws Exception {
  }

  public void afterRemove(RunnerContext context, String userId, ExecutionResult<Long> result) throws Exception {
  }

  public void beforeFindById(RunnerContext context, String userId, String[] relations) throws Exception {
  }

  public void afterFindById(RunnerContext context, String userId, String[] relations, ExecutionResult<Map<String, Object>> result) throws Exception {
  }
}
