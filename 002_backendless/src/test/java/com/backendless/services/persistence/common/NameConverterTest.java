/*
 * Checks that full column names longer than 64 characters come back 64 long, while short names
 * come back unchanged.
 */
package com.backendless.services.persistence.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NameConverterTest {

  @Test
  void columnNamesAreCutToTheDatabaseLimit() {
    String longName = "a".repeat(70);
    assertEquals(64, NameConverter.getFullColumnName(longName).length());
    assertEquals("short", NameConverter.getFullColumnName("short"));
  }
}
