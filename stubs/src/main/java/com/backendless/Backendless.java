/* Stand-in for the customers' SDK, which no package registry serves: only the members the code runner calls. */
package com.backendless;

import java.util.HashMap;
import java.util.Map;

public final class Backendless {
  private static boolean isCodeRunner;
  private static String url;
  private static String applicationId;
  private static String apiKey;

  public static final Logging Logging = new Logging();

  private Backendless() {
  }

  public static void setUrl(String url) {
    Backendless.url = url;
  }

  public static String getUrl() {
    return url;
  }

  /**
   * This stub only keeps both values; the SDK's initApp also sets up its server calls.
   */
  public static void initApp(String applicationId, String apiKey) {
    Backendless.applicationId = applicationId;
    Backendless.apiKey = apiKey;
  }

  public static String getApplicationId() {
    return applicationId;
  }

  public static String getApiKey() {
    return apiKey;
  }

  public static boolean isCodeRunner() {
    return isCodeRunner;
  }

  /**
   * Named loggers of customers' code; they write to standard error.
   */
  public static final class Logging {
    private final Map<String, Logger> loggers = new HashMap<>();

    public synchronized Logger getLogger(String name) {
      return loggers.computeIfAbsent(name, Logger::new);
    }
  }

  public static final class Logger {
    private final String name;

    Logger(String name) {
      this.name = name;
    }

    /**
     * The SDK's logger sends messages to the server's log instead.
     */
    public void info(String message) {
      System.err.println("[" + name + "] INFO " + message);
    }

    public void error(String message) {
      System.err.println("[" + name + "] ERROR " + message);
    }
  }
}
