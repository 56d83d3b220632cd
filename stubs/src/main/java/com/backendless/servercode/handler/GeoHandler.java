/* Stand-in for the customers' SDK, which no package registry serves: the base class that handlers of these events extend. */
package com.backendless.servercode.handler;

import com.backendless.servercode.ExecutionResult;
import com.backendless.servercode.RunnerContext;

import java.util.Map;

public abstract class GeoHandler {
  public void beforeAddPoint(RunnerContext context, Map<String, Object> point) throws Exception {
  }

  public void afterAddPoint(RunnerContext context, Map<String, Object> point, ExecutionResult<Map<String, Object>> result) throws Exception {
  }

  public void beforeRemovePoint(RunnerContext context, String pointId) throws Exception {
  }

  public void afterRemovePoint(RunnerContext context, String pointId, ExecutionResult<Object> result) throws Exception {
  }
}
