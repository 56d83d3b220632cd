/*
 * Server process kinds; CURRENT_INSTANCE_TYPE is mutable and defaults to play.
 */
package com.backendless;

public enum InstanceType {

  play, taskman, fileupload, coderunner, timer_runner, database_version_checker;

  public static InstanceType CURRENT_INSTANCE_TYPE = play;
}
