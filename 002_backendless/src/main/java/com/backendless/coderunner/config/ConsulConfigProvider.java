/*
 * Reads runner settings from the shared Backendless configuration. Most keys sit under
 * CONFIG_PREFIX and go through getValue, which caches the first value seen per key for the life of
 * the singleton. Other settings come from dedicated config singletons or from full keys read fresh
 * on each call. Numeric overloads turn the default into text and parse the result.
 */
package com.backendless.coderunner.config;

import com.backendless.coderunner.runtime.executor.ExecutorTypes;
import com.backendless.config.BackendlessConfig;
import com.backendless.config.RedisConfig;
import com.backendless.config.RedisConnection;
import com.backendless.config.ServerCodeConfig;
import com.backendless.config.ServerConfig;
import com.backendless.config.SettingsConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weborb.cloud.AmazonBillingClient;

public class ConsulConfigProvider implements ConfigProvider {

  private static final String CONFIG_PREFIX = "config.coderunner.java.";
  private static final ConsulConfigProvider instance = new ConsulConfigProvider();

  private com.backendless.config.ConfigProvider configProvider = BackendlessConfig.getConfigProvider();
  /**
   * Keyed by the path without the prefix; once stored, a value is never replaced, so later edits
   * to the source are not seen. When the key is missing, the default is cached too.
   */
  private final Map<String, String> configCache = new HashMap<>();

  private ConsulConfigProvider() {
  }

  public static ConsulConfigProvider getInstance() {
    return instance;
  }

  @Override
  public String getServerUrl() {
    return ServerConfig.getInstance().getInternalHttpAddress();
  }

  @Override
  public RedisConnection getRedisConnection() {
    return RedisConfig.getInstance().getConfig(RedisConfig.Type.blProd);
  }

  @Override
  public double getLowPriorityQueueWorkersThreshold() {
    return getValue("low_priority_queue.workers_threshold", 0.8);
  }

  @Override
  public int getExecutorCorePoolSize() {
    return getValue("executor.pool.size", 20);
  }

  @Override
  public String getRepoPath() {
    return SettingsConfig.getInstance().getRepository();
  }

  @Override
  public String getWeborbPath() {
    return getValue("weborb.path", "./weborb.jar");
  }

  @Override
  public boolean isCompressionEnabled() {
    return ServerCodeConfig.getInstance().isCloudCompressionEnabled();
  }

  @Override
  public List<String> getExcludeJars() {
    return getValues("services.exclude.jar", "backendless.jar");
  }

  @Override
  public ExecutorTypes getExecutorType() {
    // Trimmed before valueOf, so " SECURE " resolves, but a name not in ExecutorTypes throws
    // IllegalArgumentException.
    return ExecutorTypes.valueOf(getValue("executor.type", ExecutorTypes.SECURE.name()).trim());
  }

  @Override
  public Collection<String> getThreadManipulationClassExclusion() {
    final Collection<String> threadManipulationClassExclusion = new ArrayList<>();
    final String threadManipulationClassExclusionStr = getValue("thread.manipulation.exclude.classes", AmazonBillingClient.class.getName());
    // Limit -1 keeps trailing empty strings: "a,b," yields three entries, the last an empty string
    // after trim.
    final String[] threadManipulationClassExclusions = threadManipulationClassExclusionStr.split(",", -1);
    for (String clazz : threadManipulationClassExclusions) {
      threadManipulationClassExclusion.add(clazz.trim());
    }
    return threadManipulationClassExclusion;
  }

  @Override
  public String getDeploymentModelName() {
    // Full key, read on each call and not cached.
    return configProvider.getConfigValue("application.deployment.model", "default").trim();
  }

  @Override
  public boolean isJdepsPresent() {
    // Always false under this provider.
    return false;
  }

  @Override
  public String getJarLocation() {
    return getValue("location.jar", "../libs/");
  }

  @Override
  public int getMaxTaskTimeoutInSeconds() {
    return ServerCodeConfig.getInstance().getExecutionTimeout();
  }

  @Override
  public boolean isMonitoringEnabled() {
    return Boolean.parseBoolean(getValue("monitoring.enabled", "false"));
  }

  @Override
  public int getMonitoringPrometheusExporterPort() {
    return getValue("monitoring.prometheus.exporter.port", 2603);
  }

  @Override
  public List<String> getAllowedHosts() {
    final String hosts = configProvider.getConfigValue("config.coderunner.enterprise.allowedHosts", "");
    // Splits on commas, trims and drops blanks: "a, ,b" gives [a, b], and the empty default gives
    // an empty list.
    return Arrays.stream(hosts.split(",")).map(String::trim).filter(host -> !host.isEmpty()).collect(Collectors.toList());
  }

  @Override
  public int getExternalHostsRefreshTime() {
    // Not cached; a non-integer value throws NumberFormatException.
    return Integer.parseInt(configProvider.getConfigValue("config.coderunner.allowedHosts.refreshTime", "240").trim());
  }

  /**
   * The default 20 becomes "20" for the lookup, and a stored "32" parses to 32; a non-integer
   * value throws.
   */
  private int getValue(String path, int defaultValue) {
    final String configValue = getValue(path, String.valueOf(defaultValue));
    return Integer.parseInt(configValue);
  }

  private double getValue(String path, double defaultValue) {
    final String configValue = getValue(path, String.valueOf(defaultValue));
    return Double.parseDouble(configValue);
  }

  /**
   * Stores whatever getConfigValue returns on the first miss; only a null result would cause a
   * fresh lookup next time.
   */
  private String getValue(String path, String defaultValue) {
    String value = configCache.get(path);
    if (value == null) {
      value = configProvider.getConfigValue(CONFIG_PREFIX + path, defaultValue);
      configCache.put(path, value);
    }
    return value;
  }

  private List<String> getValues(String path, String defaultValue) {
    final String value = getValue(path, defaultValue);
    // Does not trim and returns a fixed-size list, so "a.jar, b.jar" gives "a.jar" and " b.jar".
    return Arrays.asList(value.split(","));
  }

}
