/*
 * Creates and holds the one code runner for the process, choosing the variant on first request
 * from the global local flag and the server deployment mode.
 */
package com.backendless.coderunner;

import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.mode.DeploymentMode;
import com.backendless.mode.ServerMode;

public final class CodeRunnerHolder {
  private static AbstractCodeRunner RUNNER_INSTANCE;
  private static CodeRunnerHolder ourInstance = new CodeRunnerHolder();

  public static CodeRunnerHolder getInstance() {
    return ourInstance;
  }

  private CodeRunnerHolder() {
  }

  AbstractCodeRunner getCodeRunner() {
    if (RUNNER_INSTANCE == null) {
      initCodeRunner();
    }

    return RUNNER_INSTANCE;
  }

  /**
   * Local mode wins over deployment mode; an online deployment gets the cloud runner and any other
   * mode gets the managed one. Calling this when a runner already exists throws.
   */
  private synchronized void initCodeRunner() {
    if (RUNNER_INSTANCE != null) {
      throw new IllegalStateException("Code runner already instantiated");
    }

    if (GlobalState.isLocal()) {
      RUNNER_INSTANCE = new LocalCodeRunner();
    }
    else if (ServerMode.DEPLOYMENT_MODE == DeploymentMode.ONLINE) {
      RUNNER_INSTANCE = new CloudCodeRunner();
    }
    else {
      RUNNER_INSTANCE = new ManagedCodeRunner();
    }
  }

  public void shutdown() {
    // Requires getCodeRunner to have run first.
    RUNNER_INSTANCE.shutdown();
  }
}
