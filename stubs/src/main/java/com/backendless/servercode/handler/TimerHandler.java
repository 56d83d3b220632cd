/* Stand-in for the customers' SDK, which no package registry serves: the base class that handlers of these events extend. */
package com.backendless.servercode.handler;

public abstract class TimerHandler {
  /**
   * Runs on the timer's schedule, which the BackendlessTimer annotation of the subclass holds.
   */
  public abstract void execute() throws Exception;
}
