package com.backendless.logger;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * Loads the logback configuration from a file in the working directory. Without the file the
 * default logback setup stays.
 */
public class LoggerConfiguration {
  private final String file;

  public LoggerConfiguration(String file) {
    this.file = file;
  }

  public void configure() {
    if (!new File(file).isFile()) {
      return;
    }

    LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    context.reset();
    JoranConfigurator configurator = new JoranConfigurator();
    configurator.setContext(context);
    try {
      configurator.doConfigure(file);
    } catch (JoranException e) {
      throw new IllegalStateException("Cannot read logger configuration " + file, e);
    }
  }
}
