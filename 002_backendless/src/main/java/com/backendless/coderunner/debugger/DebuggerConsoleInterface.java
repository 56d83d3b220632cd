package com.backendless.coderunner.debugger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggerConsoleInterface {
  private static final Logger log = LoggerFactory.getLogger(DebuggerConsoleInterface.class);

  // One reader for the whole session: a new one on each call would lose what the last one buffered.
  private static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

  private InstructionsFetcher instructionsFetcher;

  public DebuggerConsoleInterface(InstructionsFetcher instructionsFetcher) {
    this.instructionsFetcher = instructionsFetcher;
  }

  /**
   * Returns once standard input is closed. A RuntimeException from a command is logged and the loop
   * continues.
   */
  public void mainloop() {
    while (true) {
      try {
        String command = readLine();
        if (command == null) {
          return;
        }
        evalAndExec(command);

      } catch (RuntimeException e) {
        log.error(e.getMessage());
      }
    }
  }

  private void evalAndExec(String argument) {
    try {
      String[] tokens = argument.split(" ");

      // A line of only spaces splits to zero tokens, for example "  ".split(" "). An empty line
      // gives one empty token instead.
      if (tokens.length < 1) {
        wrongCommand();
        return;
      }

      Command command = Command.value(tokens[0].toUpperCase());
      instructionsFetcher.executeCommandSafe(command, argument);
    } catch (IllegalArgumentException e) {
      wrongCommand();
    }
  }

  /**
   * Returns null once standard input is closed, and "" if reading throws.
   */
  public static String readLine() {
    String s = "";
    try {
      s = in.readLine();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }
    return s;
  }

  private void wrongCommand() {
    log.warn("Such command does not exist!");
    log.info("Please use one of the following commands: {}.", String.join(", ", Command.list()));
  }
}
