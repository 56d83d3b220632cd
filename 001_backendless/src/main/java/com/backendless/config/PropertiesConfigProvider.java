/*
 * Merges every .properties file found directly in the config folder into one key-to-value map at
 * construction, then answers lookups from that map. load() finds the files, and load(Path) parses
 * each one and adds its entries, refusing a key that an earlier file already added. getConfigValue
 * returns null for an unknown key, and getConfigValues splits a value on semicolons.
 */
package com.backendless.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PropertiesConfigProvider implements IConfigProvider {

  private static Logger logger = LoggerFactory.getLogger("PropertiesConfigProvider");
  private PathMatcher matcher;
  private Map<String, String> values;

  public PropertiesConfigProvider() {
    // The glob is matched against the bare file name, so app.properties matches wherever it sits.
    this.matcher = FileSystems.getDefault().getPathMatcher("glob:*.properties");
    this.values = new HashMap<>();
    load();
  }

  @Override
  public String getConfigValue(String path) {
    return values.get(path);
  }

  @Override
  public List<String> getConfigValues(String path) {
    String value = values.get(path);
    // A value a;b;c gives [a, b, c] as a fixed-size list, and an unknown key gives an empty list.
    return value == null ? Collections.emptyList() : Arrays.asList(value.split(";"));
  }

  private void load() {
    // Depth 1 covers only the folder's direct entries, so subfolders are not searched. An I/O
    // error is rethrown unchecked.
    try (Stream<Path> files = Files.find(ConfigHelper.getConfigFolder(), 1, (path, attr) -> matcher.matches(path.getFileName()))) {
      files.forEach(this::load);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void load(Path path) {
    if (logger.isInfoEnabled()) {
      logger.info("Will be parsed " + path.toString());
    }
    Properties properties = new Properties();
    try (InputStream configStream = Files.newInputStream(path)) {
      properties.load(configStream);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    if (logger.isInfoEnabled()) {
      logger.info("Loaded config file " + path.toString() + " with " + properties.size() + " properties");
    }
    properties.entrySet().stream().forEach(entry -> {
      if (logger.isInfoEnabled()) {
        logger.info("Process key " + entry.getKey());
      }
      // A key repeated across files throws IllegalStateException and aborts construction; within a
      // single file, Properties already keeps only the last value.
      if (values.containsKey(entry.getKey())) {
        throw new IllegalStateException("Duplicate config key. Key '" + entry.getKey() +
                "' from file '" + path.toString() + "' already exists");
      }

      values.put((String) entry.getKey(), (String) entry.getValue());
    });
  }
}
