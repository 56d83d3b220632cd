/*
 * A process-wide registry: commands register under their getCommand names and each line is
 * dispatched by name. The skip-list map keeps names sorted and allows registration and lookup from
 * several threads at once, so the list given for an unknown command is in name order.
 */
package com.backendless.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The telnet monitoring's commands, by name.
 */
public final class MonitoringHolder
{
  private static final MonitoringHolder instance = new MonitoringHolder();

  private final Map<String, IMonitoringCommand> commands = new ConcurrentSkipListMap<>();

  public static MonitoringHolder getInstance()
  {
    return instance;
  }

  private MonitoringHolder()
  {
  }

  public void registerMonitoringCommand( IMonitoringCommand command )
  {
    // A second command with the same name replaces the first.
    commands.put( command.getCommand(), command );
  }

  /**
   * An unknown command is answered with the list of the known ones.
   */
  public String handleMonitoringCommand( String command, String[] args )
  {
    IMonitoringCommand monitoringCommand = commands.get( command );
    if( monitoringCommand != null )
      return monitoringCommand.handleCommand( args );

    StringBuilder list = new StringBuilder( "Unknown command '" ).append( command ).append( "'. Commands:" );
    for( IMonitoringCommand known : commands.values() )
      list.append( "\n" ).append( known );
    return list.toString();
  }
}
