/* Stand-in for the customers' SDK, which no package registry serves: the base class that handlers of these events extend. */
package com.backendless.servercode.handler;

import com.backendless.servercode.RunnerContext;

public abstract class MediaHandler {
  public void acceptConnection(RunnerContext context, String streamName) throws Exception {
  }

  public void streamCreated(RunnerContext context, String streamName) throws Exception {
  }

  public void streamFinished(RunnerContext context, String streamName) throws Exception {
  }
}
