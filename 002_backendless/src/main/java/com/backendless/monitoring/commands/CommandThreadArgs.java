/*
 * Holds the parsed arguments of a thread command: the action to run, plus an optional package name
 * and thread name. The getters turn a null name into an empty string. equals, hashCode and
 * toString all read through those getters, so an unset name and an empty one compare equal and
 * hash alike.
 */
package com.backendless.monitoring.commands;

public class CommandThreadArgs {
  /**
   * Fixed at construction; both names are set afterwards through their setters.
   */
  private final CommandThreadEnum command;
  private String packageName;
  private String threadName;

  public String getPackageName() {
    return packageName == null ? "" : packageName;
  }

  public String getThreadName() {
    return threadName == null ? "" : threadName;
  }

  public CommandThreadArgs(final CommandThreadEnum command) { this.command = command; }

  public CommandThreadEnum getCommand() { return this.command; }

  public void setPackageName(final String packageName) { this.packageName = packageName; }

  public void setThreadName(final String threadName) { this.threadName = threadName; }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof CommandThreadArgs)) return false;
    final CommandThreadArgs other = (CommandThreadArgs) o;
    // Calling canEqual on the other object lets a subclass that overrides it refuse equality with
    // this class, which keeps equals symmetric.
    if (!other.canEqual(this)) return false;
    final Object this$command = this.getCommand();
    final Object other$command = other.getCommand();
    if (this$command == null ? other$command != null : !this$command.equals(other$command)) return false;
    // The name getters never return null, so the null branches for the names are never taken; only
    // command can be null.
    final Object this$packageName = this.getPackageName();
    final Object other$packageName = other.getPackageName();
    if (this$packageName == null ? other$packageName != null : !this$packageName.equals(other$packageName))
      return false;
    final Object this$threadName = this.getThreadName();
    final Object other$threadName = other.getThreadName();
    if (this$threadName == null ? other$threadName != null : !this$threadName.equals(other$threadName)) return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof CommandThreadArgs;
  }

  @Override
  public int hashCode() {
    // Each field is folded in as result * 59 + hash, with 43 for null; a null command with both
    // names unset gives ((59 + 43) * 59 + 0) * 59 + 0 = 355062.
    final int PRIME = 59;
    int result = 1;
    final Object $command = this.getCommand();
    result = result * PRIME + ($command == null ? 43 : $command.hashCode());
    final Object $packageName = this.getPackageName();
    result = result * PRIME + ($packageName == null ? 43 : $packageName.hashCode());
    final Object $threadName = this.getThreadName();
    result = result * PRIME + ($threadName == null ? 43 : $threadName.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return "CommandThreadArgs(command=" + this.getCommand() + ", packageName=" + this.getPackageName() + ", threadName=" + this.getThreadName() + ")";
  }
}
