package com.backendless.coderunner;

import com.backendless.InstanceType;
import com.backendless.mode.ServerMode;
import com.backendless.registrator.InstanceRegistratorProvider;

/**
 * The cloud worker of an installation that is not ONLINE: it registers as its deployment mode
 * requires.
 */
class ManagedCodeRunner extends CloudCodeRunner {
  @Override
  void register() {
    ServerMode.DEPLOYMENT_MODE.initCodeRunner();
    InstanceRegistratorProvider.forMode(ServerMode.DEPLOYMENT_MODE).register(getJedisManager(), InstanceType.coderunner);
  }
}
