/*
 * Thread group named for business-logic threads, adding nothing beyond the name.
 */
package com.backendless.coderunner.runtime.executor;

public class LogicThreadGroup extends ThreadGroup {

  public LogicThreadGroup() {
    super( "CodeRunner secure group" );
  }
}
