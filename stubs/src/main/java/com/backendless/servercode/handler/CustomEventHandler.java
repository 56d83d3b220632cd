/* Stand-in for the customers' SDK, which no package registry serves: the base class that handlers of these events extend. */
package com.backendless.servercode.handler;

import com.backendless.servercode.RunnerContext;

import java.util.Map;

public abstract class CustomEventHandler {
  /**
   * Handles the event that the BackendlessEvent annotation of the subclass names.
   */
  public Map<String, Object> handleEvent(RunnerContext context, Map<String, Object> eventArgs) throws Exception {
    return eventArgs;
  }
}
