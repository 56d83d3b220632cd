/*
 * Lists the runner settings that ConfigFactory.getConfig exposes, implemented by both the Consul
 * and the file provider.
 */
package com.backendless.coderunner.config;

import com.backendless.coderunner.runtime.executor.ExecutorTypes;
import com.backendless.config.ConfigHelper;
import com.backendless.config.EnvironmentKeys;
import com.backendless.config.RedisConnection;

import java.util.Collection;
import java.util.List;
import java.util.OptionalInt;

public interface ConfigProvider {

  String getServerUrl();

  RedisConnection getRedisConnection();

  double getLowPriorityQueueWorkersThreshold();

  int getExecutorCorePoolSize();

  String getRepoPath();

  String getWeborbPath();

  boolean isCompressionEnabled();

  List<String> getExcludeJars();

  ExecutorTypes getExecutorType();

  Collection<String> getThreadManipulationClassExclusion();

  String getDeploymentModelName();

  boolean isJdepsPresent();

  String getJarLocation();

  int getMaxTaskTimeoutInSeconds();

  boolean isMonitoringEnabled();

  int getMonitoringPrometheusExporterPort();

  /**
   * Hosts that user code may always reach, besides those set for its application.
   */
  List<String> getAllowedHosts();

  /**
   * Seconds between re-resolving the allowed hosts.
   */
  int getExternalHostsRefreshTime();

  /**
   * Reads the environment on each call: empty when readEnv returns null, otherwise parsed, so a
   * non-numeric value throws NumberFormatException. There is no range check, so values such as "0"
   * or "70000" pass through.
   */
  default OptionalInt getManagementHttpPort() {
    String portStr = ConfigHelper.readEnv(EnvironmentKeys.BL_MANAGEMENT_HTTP_PORT);
    return portStr == null ? OptionalInt.empty() : OptionalInt.of(Integer.parseInt(portStr));
  }

}
