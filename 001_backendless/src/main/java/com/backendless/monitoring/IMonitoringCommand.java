package com.backendless.monitoring;

/**
 * A command of the telnet monitoring: its name, what it does, and its answer to a line.
 */
public interface IMonitoringCommand
{
  String handleCommand( String[] args );

  String getCommand();

  String getDescription();
}
