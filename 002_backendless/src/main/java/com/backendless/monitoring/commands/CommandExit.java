/*
 * Ends a telnet session; TelnetClient checks COMMAND itself and closes the socket before
 * handleCommand would run.
 */
package com.backendless.monitoring.commands;

public class CommandExit extends AbstractCommand {

  public static final String COMMAND = "exit";

  @Override
  public String handleCommand(String[] args) {
    return "exit";
  }

  @Override
  public String getCommand() {
    return COMMAND;
  }

  @Override
  public String getDescription() {
    return "Exit from telnet";
  }
}
