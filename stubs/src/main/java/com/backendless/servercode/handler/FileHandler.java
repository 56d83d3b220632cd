/* Stand-in for the customers' SDK, which no package registry serves: the base class that handlers of these events extend. */
package com.backendless.servercode.handler;

import com.backendless.servercode.ExecutionResult;
import com.backendless.servercode.RunnerContext;

public abstract class FileHandler {
  public void beforeUpload(RunnerContext context, String fileUrlLocation) throws Exception {
  }

  public void afterUpload(RunnerContext context, String fileUrlLocation, ExecutionResult<String> result) throws Exception {
  }

  public void beforeDeleteFileOrDirectory(RunnerContext context, String path) throws Exception {
  }

  public void afterDeleteFileOrDirectory(RunnerContext context, String path, ExecutionResult<Object> result) throws Exception {
  }
}
