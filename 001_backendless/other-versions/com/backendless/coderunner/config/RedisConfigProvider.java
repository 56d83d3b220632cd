/*
 * Reads the code runner's settings from a Redis server, once, in the constructor; the server's
 * host and port come from ConfigServerProperties. A key that is absent falls back to a built-in
 * default, and each value lands in a field inherited from ConfigProvider. The jar, class and
 * repository paths are also published as system properties.
 */
package com.backendless.coderunner.config;

import com.backendless.coderunner.runtime.executor.ExecutorTypes;
import com.backendless.config.ConfigServerProperties;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import weborb.cloud.AmazonBillingClient;

public class RedisConfigProvider extends ConfigProvider {

  private JedisPool jedisPool;

  public RedisConfigProvider() throws IOException {
    JedisPoolConfig poolConfig = new JedisPoolConfig();

    String host = ConfigServerProperties.getInstance().getHost();
    int port = ConfigServerProperties.getInstance().getPort();

    // The pool stays open after loading; loadConfig borrows a single connection from it.
    jedisPool = new JedisPool(poolConfig, host, port);
    loadConfig();
  }

  private void loadConfig() throws IOException {
    // try-with-resources returns the connection to the pool even when a parse below throws.
    try (Jedis jedis = jedisPool.getResource()) {
      APPLICATION_ID = Optional.ofNullable(jedis.get("config.coderunner.application.id"))
              .orElse(getDefaultAppId())
              .trim();
      SECRET_KEY = Optional.ofNullable(jedis.get("config.coderunner.application.secretKey"))
              .orElse(getDefaultApiKey())
              .trim();
      JAR_LOCATION = Optional.ofNullable(jedis.get("config.coderunner.location.jar"))
              .orElse("../libs/");
      System.setProperty("location.jar", JAR_LOCATION);

      CLASS_LOCATION = Optional.ofNullable(jedis.get("config.coderunner.location.classes"))
              .orElse("../classes/");
      System.setProperty("location.classes", CLASS_LOCATION);

      SERVER_URL = Optional.ofNullable(jedis.get("config.coderunner.system.server.url"))
              .orElse("http://api.server.example");

      REDIS_MASTER_HOST = Optional.ofNullable(jedis.get("config.coderunner.system.redis.master.host"))
              .orElse("cl.server.example");
      // Integer.parseInt throws NumberFormatException on a non-numeric stored value, which ends
      // construction; trimming first lets values with stray spaces through.
      REDIS_MASTER_PORT = Integer.parseInt(Optional.ofNullable(jedis.get("config.coderunner.system.redis.master.port"))
              .orElse("6379")
              .trim());
      // Unlike most keys, an absent password leaves the field null.
      REDIS_MASTER_PASSWORD = Optional.ofNullable(jedis.get("config.coderunner.system.redis.master.password"))
              .orElse(null);

      EXECUTOR_CORE_POOL_SIZE = Integer.parseInt(Optional.ofNullable(jedis.get("config.coderunner.system.pool.core"))
              .orElse("20")
              .trim());
      // valueOf needs the exact enum constant name after trimming, otherwise it throws
      // IllegalArgumentException.
      executorType = ExecutorTypes.valueOf(Optional.ofNullable(jedis.get("config.coderunner.system.executor"))
              .orElse(ExecutorTypes.SECURE.name())
              .trim());

      REPO_PATH = Optional.ofNullable(jedis.get("config.coderunner.system.repo.path"))
              .orElse("./repo/");
      System.setProperty("system.repo.path", REPO_PATH);
      // getCanonicalFile resolves a relative default such as ./repo/ against the working
      // directory, and its IOException leaves the constructor.
      FULL_REPO_PATH = new File(REPO_PATH).getCanonicalFile().getPath();

      ANDROID_SDK_PATH = Optional.ofNullable(jedis.get("config.coderunner.system.androidsdk.path"))
              .orElse("../libs/backendless.jar");

      WEBORB_PATH = Optional.ofNullable(jedis.get("config.coderunner.system.weborb.path"))
              .orElse("./weborb.jar");

      FULL_ANDROID_SDK_PATH = new File(getAndroidSdkPath()).getCanonicalFile().getPath();

      // split with limit -1 keeps trailing empty pieces, so "a.jar,b.jar," yields three entries,
      // the last one empty; the untrimmed pieces go into the inherited collection, and the next
      // statement stores a trimmed copy as EXCLUDE_JARS.
      Collections.addAll(getExcludeJars(), Optional.ofNullable(jedis.get("config.coderunner.system.services.exclude.jar"))
              .orElse("backendless.jar")
              .split(",", -1));
      EXCLUDE_JARS = getExcludeJars().stream()
              .map(String::trim)
              .collect(Collectors.toList());

      ExternalHostsRefreshTime = Integer.parseInt(Optional.ofNullable(jedis.get("config.coderunner.allowedHosts.refreshTime"))
              .orElse("240")
              .trim());

      // The value is a comma-separated list of host:port strings, and each trimmed entry is added
      // to the inherited allowed-hosts collection.
      String hostsStr = Optional.ofNullable(jedis.get("config.coderunner.enterprise.allowedHosts"))
              .orElse("api.server.example:9000");
      String[] hosts = hostsStr.split(",", -1);
      for (String host : hosts) {
        getAllowedHosts().add(host.trim());
      }

      //in format: "com.backend.package1,com.backend.package2"
      String threadManipulationClassExclusionStr = Optional.ofNullable(jedis.get("config.coderunner.system.thread.manipulation.exclude.classes"))
              .orElse(AmazonBillingClient.class.getName());
      // Parsed with the same comma-and-trim rule; the default is a single class name.
      String[] threadManipulationClassExclusions = threadManipulationClassExclusionStr.split(",", -1);
      for (String clazz : threadManipulationClassExclusions) {
        threadManipulationClassExclusion.add(clazz.trim());
      }
    }
  }

  /**
   * Returns the type read in loadConfig, which is SECURE when the key is absent.
   */
  @Override
  public ExecutorTypes getExecutorType() {
    return executorType;
  }
}
