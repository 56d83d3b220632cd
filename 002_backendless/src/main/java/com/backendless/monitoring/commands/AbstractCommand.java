/*
 * Gives every monitoring command a listing line of the form "[name]  -  description", built from
 * its own getCommand and getDescription.
 */
package com.backendless.monitoring.commands;

import com.backendless.monitoring.IMonitoringCommand;

public abstract class AbstractCommand implements IMonitoringCommand {
  @Override
  public String toString() {
    return "[" + getCommand() + "]  -  " + getDescription();
  }
}
