/*
 * Lists the debug console commands, each with its help text.
 */
package com.backendless.coderunner.debugger;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Console commands of the debug session.
 */
public enum Command {
  BUILD("build (rebuild) EventHandlers model"),
  DEPLOY("upload built EventHandlers model and start debugging"),
  PUBLISH("publish code and EventModel to Backendless cloud, and run code in production mode"),
  HELP("show help"),
  STATUS("show current EventModel status"),
  EXIT("exit from CodeRunner deploy utility");

  private final String description;

  Command(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Throws IllegalArgumentException for a name that is no command.
   */
  public static Command value(String name) {
    // valueOf is case-sensitive on the upper-case constant names, while list() yields lower-case
    // ones. For example, value("BUILD") returns BUILD but value("build") throws, so names taken
    // from list() must be upper-cased first.
    return valueOf(name);
  }

  public static List<String> list() {
    return Arrays.stream(values()).map(command -> command.name().toLowerCase()).collect(Collectors.toList());
  }
}
