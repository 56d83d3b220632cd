/*
 * The thread command actions a CommandThreadArgs can carry: save, show, count and stat.
 */
package com.backendless.monitoring.commands;

public enum CommandThreadEnum {
  save,
  show,
  count,
  stat,
}
