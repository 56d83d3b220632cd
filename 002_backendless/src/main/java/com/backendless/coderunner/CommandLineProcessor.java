package com.backendless.coderunner;

import com.backendless.ServerVersion;
import com.backendless.coderunner.config.ConfigFactory;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineProcessor {
  private static final Logger log = LoggerFactory.getLogger(CommandLineProcessor.class);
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
    if (ConfigFactory.getConfig().globalState() == GlobalState.LOCAL) {
      log.info("CodeRunner session is running for 2 hours and will be terminated on " + LocalTime.now(ZoneId.of("UTC")).plus(2, ChronoUnit.HOURS) + "[UTC]");
    }
    System.out.println();
  }
}
