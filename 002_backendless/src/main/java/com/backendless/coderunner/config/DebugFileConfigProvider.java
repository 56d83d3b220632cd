/*
 * Loads debug settings from the file provider's properties when the singleton is built, with
 * placeholders for a missing id or key. Setters change only memory. saveProperties rewrites the
 * matching lines of the runner properties file, including the Redis addresses held by the file
 * provider.
 */
package com.backendless.coderunner.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

class DebugFileConfigProvider implements DebugConfigProvider {

  private static final String DEFAULT_APP_ID = "<<Application Id>>";
  private static final String DEFAULT_API_KEY = "<<CodeRunner API Key>>";

  private String applicationId;
  private String apiKey;
  private boolean autoPublish;
  private String classLocation;

  /**
   * Field initializers run before the constructor body, so this is already set when loadConfig is
   * called.
   */
  private final FileConfigProvider fileConfigProvider = FileConfigProvider.getInstance();

  static DebugFileConfigProvider getInstance() {
    return SingletonHolder.instance;
  }

  private DebugFileConfigProvider() {
    try {
      // Wrapped as unchecked; because construction happens in the holder's static initializer, a
      // failure surfaces as ExceptionInInitializerError on the first getInstance.
      this.loadConfig(this.fileConfigProvider.getProperties());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected void loadConfig(Properties properties) throws IOException {
    applicationId = properties.getProperty("application.id", DEFAULT_APP_ID).trim();
    apiKey = properties.getProperty("application.apiKey", DEFAULT_API_KEY).trim();
    // Unlike the id and key, this value is not trimmed; it is also published as a system property.
    classLocation = properties.getProperty("location.classes", "../classes/");
    System.setProperty("location.classes", classLocation);
  }

  @Override
  public void saveProperties() throws IOException {
    final Path path = Paths.get(fileConfigProvider.getRunnerPropertiesFile());
    byte[] raw = Files.readAllBytes(path);
    String s = new String(raw, StandardCharsets.UTF_8);
    // Each replaceFirst changes only the first match: the dot in the key matches any character,
    // \\s? allows at most one space on each side of '=', and (.*) stops at the line end. A key
    // absent from the file leaves the text unchanged; no line is added.
    s = s.replaceFirst("application.id\\s?=\\s?(.*)", "application.id = " + getApplicationId());
    s = s.replaceFirst("application.apiKey\\s?=\\s?(.*)", "application.apiKey = " + getApiKey());
    s = s.replaceFirst("system.redis.master.host\\s?=\\s?(.*)", "system.redis.master.host = " + fileConfigProvider.getRedisConnection().getHostAndPort().get().getHost());
    s = s.replaceFirst("system.redis.master.port\\s?=\\s?(.*)", "system.redis.master.port = " + fileConfigProvider.getRedisConnection().getHostAndPort().get().getPort());
    // An unset slave property is concatenated as the text "null".
    s = s.replaceFirst("system.redis.slave.host\\s?=\\s?(.*)", "system.redis.slave.host = " + fileConfigProvider.getProperties().getProperty("system.redis.slave.host"));
    s = s.replaceFirst("system.redis.slave.port\\s?=\\s?(.*)", "system.redis.slave.port = " + fileConfigProvider.getProperties().getProperty("system.redis.slave.port"));
    // Without CREATE the file must already exist, as readAllBytes above requires, and its whole
    // content is replaced.
    Files.write(path, s.getBytes(StandardCharsets.UTF_8), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
  }

  @Override
  public String getClassLocation() {
    return classLocation;
  }

  @Override
  public String getApplicationId() {
    return applicationId;
  }

  @Override
  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  @Override
  public String getApiKey() {
    return apiKey;
  }

  @Override
  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  @Override
  public boolean isAutoPublish() {
    return autoPublish;
  }

  @Override
  public void setAutoPublish(boolean autoPublish) {
    this.autoPublish = autoPublish;
  }

  /**
   * The JVM creates instance once, when this class is first initialized by getInstance.
   */
  private static class SingletonHolder {
    public static final DebugFileConfigProvider instance = new DebugFileConfigProvider();
  }
}
