/*
 * Reads the runner properties file once, turns each key into a typed field with a default where
 * one is given, and serves the values through the ConfigProvider getters. The single instance is
 * built eagerly in a static field. Its constructor loads the file and then calls loadConfig, and
 * wraps any IOException in UncheckedIOException, so an unreadable file fails the first use of the
 * class. loadConfig also sets the process-wide GlobalState.TYPE, and the jdeps probe inside it
 * depends on that value being set first. getRedisConnection builds a new connection description on
 * each call from the stored fields, so setRedisHost and setRedisPort affect only later calls.
 */
package com.backendless.coderunner.config;

import com.backendless.coderunner.GlobalState;
import com.backendless.coderunner.runtime.executor.ExecutorTypes;
import com.backendless.config.RedisConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import redis.clients.jedis.HostAndPort;

import weborb.cloud.AmazonBillingClient;

class FileConfigProvider implements ConfigProvider {
  private static final String RUNNER_PROPERTIES_FILE = "./runner.properties";

  /**
   * Created during static initialization, so a parse error in the file shows up the first time
   * this class is used.
   */
  private static final FileConfigProvider instance = new FileConfigProvider();

  private final Properties properties;

  private String jarLocation;
  private int maxTaskTimeoutInSeconds;
  private String serverUrl;
  private String redisHost;
  private Integer redisPort;
  private String redisPassword;
  private boolean redisSsl;
  private String[] sentinelAddresses;
  private String sentinelMasterName;
  private double lowPriorityQueueWorkersThreshold;
  private int executorCorePoolSize;
  private boolean loadAllFromLibs;
  private String repoPath;
  private String weborbPath;
  private String fullAndroidSdkPath;
  /**
   * Starts empty; loadConfig first appends the configured names to it and then replaces it with a
   * trimmed copy.
   */
  private List<String> excludeJars = new ArrayList<>();
  private boolean compressionEnabled;
  private boolean jdepsPresent = false;
  private ExecutorTypes executorType;
  private Collection<String> threadManipulationClassExclusion = new ArrayList<>();
  private String deploymentModelName;
  private boolean monitoringEnabled;
  private int monitoringPrometheusExporterPort;
  private List<String> allowedHosts;
  private int externalHostsRefreshTime;

  static FileConfigProvider getInstance() {
    return instance;
  }

  private FileConfigProvider() {
    try {
      properties = new Properties();
      // The path is relative, so it is resolved against the process working directory.
      try (FileInputStream input = new FileInputStream(getRunnerPropertiesFile())) {
        properties.load(input);
      }

      loadConfig(properties);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Each numeric or enum parse throws on malformed text, which stops loading. IOException comes
   * only from resolving the canonical SDK path.
   */
  protected void loadConfig(Properties properties) throws IOException {
    maxTaskTimeoutInSeconds = Integer.parseInt(properties.getProperty("system.execution.timeout", "180").trim());
    // This key has no default and trim is applied directly to the looked-up value, so the key is
    // required.
    deploymentModelName = properties.getProperty("application.deployment.model").trim();

    serverUrl = properties.getProperty("system.server.url", "http://api.backendless.com");

    String sentinelAddressesStr = properties.getProperty("system.redis.sentinel.addresses", null);
    // The list is separated by semicolons: "h1:26379;h2:26379" gives two entries. An absent key
    // gives an empty array, and getRedisConnection then uses the single host and port.
    sentinelAddresses = sentinelAddressesStr == null ? new String[0] : sentinelAddressesStr.trim().split(";");
    sentinelMasterName = properties.getProperty("system.redis.sentinel.master_name", "").trim();
    redisHost = properties.getProperty("system.redis.master.host", "cl.backendless.com").trim();
    redisPort = Integer.parseInt(properties.getProperty("system.redis.master.port", "6379").trim());
    // Stays null when the key is absent and is passed as is to every connection.
    redisPassword = properties.getProperty("system.redis.master.password", null);
    redisSsl = Boolean.parseBoolean(properties.getProperty("system.redis.master.ssl", "false"));

    // parseBoolean returns true only for "true" in any case, so an absent key or any other text
    // gives false.
    monitoringEnabled = Boolean.parseBoolean(properties.getProperty("monitoring.enabled"));
    monitoringPrometheusExporterPort = Integer.parseInt(properties.getProperty("monitoring.prometheus.exporter.port", "2603"));

    // Splits on commas, trims, and drops blanks: " a.com, ,b.com" gives [a.com, b.com]. An absent
    // key gives an empty list.
    allowedHosts = Arrays.stream(properties.getProperty("config.coderunner.enterprise.allowedHosts", "").split(","))
            .map(String::trim).filter(host -> !host.isEmpty()).collect(Collectors.toList());
    externalHostsRefreshTime = Integer.parseInt(properties.getProperty("config.coderunner.allowedHosts.refreshTime", "240").trim());

    lowPriorityQueueWorkersThreshold = Double.parseDouble(properties.getProperty("low_priority_queue.workers_threshold", ".8").trim());
    executorCorePoolSize = Integer.parseInt(properties.getProperty("system.pool.core", "20").trim());
    // valueOf needs the exact constant name after trimming; an unknown name throws
    // IllegalArgumentException.
    executorType = ExecutorTypes.valueOf(
            properties.getProperty("system.executor", ExecutorTypes.SECURE.name()).trim()
    );

    repoPath = properties.getProperty("system.repo.path", "./repo/");
    weborbPath = properties.getProperty("system.weborb.path", "./weborb.jar");

    String androidSdkPath = properties.getProperty("system.androidsdk.path", "../libs/backendless.jar");
    // Resolved against the working directory into an absolute path with the ".." segments removed,
    // so later comparisons see one stable form.
    fullAndroidSdkPath = new File(androidSdkPath).getCanonicalFile().getPath();

    compressionEnabled = Boolean.parseBoolean(properties.getProperty("compression.enabled"));

    // A limit of -1 keeps trailing empty strings, so "a.jar," adds both "a.jar" and "". The
    // entries go into the existing list before the trimmed copy replaces it.
    Collections.addAll(getExcludeJars(), properties.getProperty("system.services.exclude.jar", "backendless.jar").split(",", -1));
    excludeJars = getExcludeJars().stream().map(String::trim).collect(Collectors.toList());
    // Sets global state that other code reads; it must come before the isLocal check below.
    GlobalState.TYPE = Enum.valueOf(GlobalState.Type.class, properties.getProperty("system.type", "LOCAL").trim());
    jarLocation = properties.getProperty("location.jar", "../libs/");

    // The probe runs only in LOCAL mode. It loads the jdeps class by name, and if the class is
    // missing the flag stays false.
    if (GlobalState.isLocal()) {
      try {
        Class.forName("com.sun.tools.jdeps.Main");
        jdepsPresent = true;
      } catch (ClassNotFoundException ignored) {
      }
    }

    // The default is the fully qualified name of AmazonBillingClient.
    String threadManipulationClassExclusionStr = properties.getProperty("system.thread.manipulation.exclude.classes", AmazonBillingClient.class.getName());

    // A limit of -1 keeps trailing empty entries, and each entry is trimmed before it is added.
    String[] threadManipulationClassExclusions = threadManipulationClassExclusionStr.split(",", -1);

    for (String clazz : threadManipulationClassExclusions) {
      threadManipulationClassExclusion.add(clazz.trim());
    }
  }

  public String getRunnerPropertiesFile() {
    return RUNNER_PROPERTIES_FILE;
  }

  @Override
  public String getServerUrl() {
    return serverUrl;
  }

  @Override
  public RedisConnection getRedisConnection() {
    RedisConnection connection = new RedisConnection();

    // Sentinel mode wins whenever at least one address is configured, and redisHost and redisPort
    // are then ignored.
    if (sentinelAddresses.length > 0) {
      // Each entry must be in "host:port" form for parseString, and duplicate addresses collapse
      // in the set.
      connection.setSentinels(Arrays.stream(sentinelAddresses).map(HostAndPort::parseString).collect(Collectors.toSet()));
      connection.setSentinelMasterName(sentinelMasterName);
    } else {
      connection.setHostAndPort(new HostAndPort(redisHost, redisPort));
    }

    // The pool size is fixed at 8 and no property controls it.
    connection.setPoolSize(8);
    connection.setSsl(redisSsl);
    connection.setPassword(redisPassword);

    return connection;
  }

  @Override
  public double getLowPriorityQueueWorkersThreshold() {
    return lowPriorityQueueWorkersThreshold;
  }

  @Override
  public int getExecutorCorePoolSize() {
    return executorCorePoolSize;
  }

  @Override
  public String getRepoPath() {
    return repoPath;
  }

  @Override
  public String getWeborbPath() {
    return weborbPath;
  }

  @Override
  public boolean isCompressionEnabled() {
    return compressionEnabled;
  }

  @Override
  public List<String> getExcludeJars() {
    return excludeJars;
  }

  @Override
  public Collection<String> getThreadManipulationClassExclusion() {
    return threadManipulationClassExclusion;
  }

  @Override
  public String getDeploymentModelName() {
    return deploymentModelName;
  }

  @Override
  public ExecutorTypes getExecutorType() {
    return executorType;
  }

  @Override
  public boolean isJdepsPresent() {
    return jdepsPresent;
  }

  @Override
  public String getJarLocation() {
    return jarLocation;
  }

  @Override
  public int getMaxTaskTimeoutInSeconds() {
    return maxTaskTimeoutInSeconds;
  }

  @Override
  public boolean isMonitoringEnabled() {
    return monitoringEnabled;
  }

  @Override
  public int getMonitoringPrometheusExporterPort() {
    return monitoringPrometheusExporterPort;
  }

  @Override
  public List<String> getAllowedHosts() {
    return allowedHosts;
  }

  @Override
  public int getExternalHostsRefreshTime() {
    return externalHostsRefreshTime;
  }

  /**
   * Used only when no sentinels are configured, and takes effect on the next getRedisConnection
   * call.
   */
  void setRedisHost(String redisHost) {
    this.redisHost = redisHost;
  }

  void setRedisPort(int redisPort) {
    this.redisPort = redisPort;
  }

  /**
   * Returns the properties as loaded, including keys that no field maps.
   */
  Properties getProperties() {
    return properties;
  }
}
