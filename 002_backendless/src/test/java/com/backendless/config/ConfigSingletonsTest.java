/*
 * Checks that BackendlessConfig, SettingsConfig and ServerConfig take their values from the test
 * config folder: trimmed properties, whole XML files stored as single values, and relative folders
 * resolved under the working directory.
 */
package com.backendless.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The config singletons read the properties and XML files of the config folder (src/test/resources/config).
 */
class ConfigSingletonsTest {

  @Test
  void settingsComeFromTheConfigFolder() {
    ConfigProvider provider = BackendlessConfig.getConfigProvider();
    // The stored value has spaces around it, and the provider returns it trimmed.
    assertEquals("1024", provider.getConfigValue("config.repository.minUnit", null), "values are trimmed");
    assertEquals("fallback", provider.getConfigValue("no.such.key", "fallback"));
    // The whole content of mail.xml is one value under the key "mail.xml"; trim() drops the
    // surrounding line breaks.
    assertEquals("<mail><host>127.0.0.1</host></mail>", provider.getConfigValue("mail.xml", null).trim(), "an XML file is one value");

    SettingsConfig settings = SettingsConfig.getInstance();
    String here = System.getProperty("user.dir");
    // A relative repository setting is resolved against user.dir, joined with the platform
    // separator.
    assertEquals(here + File.separator + "repo", settings.getRepository());
    assertEquals(here + File.separator + "migration", settings.getMigrationRepository(), "a relative migration folder is under the working directory");
    assertEquals(1024, settings.getMinUnit());
    assertTrue(settings.getResourceDbPath().endsWith("repository-resources" + File.separator + "db"));
    assertEquals("http://127.0.0.1:9000", ServerConfig.getInstance().getInternalHttpAddress());
  }
}
