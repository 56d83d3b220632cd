/*
 * Console helpers for the code runner: a startup banner logged with version details, and an
 * interactive prompt for the application ID and API key. The prompt keeps asking until both values
 * fit the expected format, then saves them to the debug configuration.
 */
package com.backendless.coderunner;

import com.backendless.ServerVersion;
import com.backendless.coderunner.commons.exception.CodeRunnerException;
import com.backendless.coderunner.config.ConfigFactory;
import com.backendless.coderunner.debugger.DebuggerConsoleInterface;

import java.io.IOException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineProcessor {
  private static final Logger log = LoggerFactory.getLogger(CommandLineProcessor.class);
  /**
   * Exactly 36 characters, each an uppercase hex digit or a hyphen, with no fixed hyphen
   * positions. For example, ABCDEF01-2345-6789-ABCD-EF0123456789 (8+4+4+4+12 digits and 4 hyphens)
   * matches, while the same text in lowercase does not.
   */
  private static final Pattern VALID_PATTERN = Pattern.compile("[A-F0-9\\-]{36}");

  public static void printGreeting() {
    Calendar calendar = Calendar.getInstance();

    log.info("CodeRunner(tm) Backendless Debugging Utility");
    log.info("Copyright(C) " + calendar.get(Calendar.YEAR) + " Backendless Corp. All rights reserved. ");
    log.info(String.format("Build date: %s\n" +
                    "Version: %s\n" +
                    "Build id: %s\n" +
                    "VCS revision: %s",
            "2020-11-02T07:56:33Z",
            ServerVersion.product.getStringVersion(),
            ServerVersion.buildId.getStringVersion(),
            ServerVersion.vcsRevision.getStringVersion()));
    if (GlobalState.isLocal()) {
      // LocalTime carries only the time of day, so the shown end time has no date.
      log.info("CodeRunner session is running for 2 hours and will be terminated on " + LocalTime.now(ZoneId.of("UTC")).plus(2, ChronoUnit.HOURS) + "[UTC]");
    }
    System.out.println();
  }

  public static void validateApplicationCredentials() {
    try {
      // Valid stored credentials skip prompting and saving entirely; properties are saved only
      // after the user has entered a valid pair.
      if (!validate(ConfigFactory.getDebugConfig().getApplicationId()) || !validate(ConfigFactory.getDebugConfig().getApiKey())) {
        requestProperties();

        while (!validate(ConfigFactory.getDebugConfig().getApplicationId()) || !validate(ConfigFactory.getDebugConfig().getApiKey())) {
          log.warn("ApplicationID or SecretKey has invalid format. Try again.");
          requestProperties();
        }

        ConfigFactory.getDebugConfig().saveProperties();
      }
    } catch (IOException e) {
      // Console read failures and save failures both surface as CodeRunnerException.
      throw new CodeRunnerException("Cannot save config", e);
    }
  }

  private static void requestProperties() throws IOException {
    System.out.println();
    System.out.print("Please enter application ID and press [Enter]: ");
    // Input is trimmed, so surrounding spaces do not fail the pattern.
    final String appId = DebuggerConsoleInterface.readLine().trim();

    System.out.print("Please enter CodeRunner API key and press [Enter]: ");
    final String apiKey = DebuggerConsoleInterface.readLine().trim();

    ConfigFactory.getDebugConfig().setApplicationId(appId);
    ConfigFactory.getDebugConfig().setApiKey(apiKey);
  }

  private static boolean validate(String key) {
    return VALID_PATTERN.matcher(key).matches();
  }
}
