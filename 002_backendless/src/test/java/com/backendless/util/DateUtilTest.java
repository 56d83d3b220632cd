/*
 * Checks how DateUtil reads dates from strings (epoch millis, 14-digit timestamps, slash dates,
 * dashed date-times and an unreadable word) and that its LocalDateTime conversions treat epoch
 * zero as UTC.
 */
package com.backendless.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.backendless.exceptions.CommonExceptions;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilTest {

  @Test
  void datesAreReadFromMillisEmbeddedDigitsOrTheConfiguredFormats() throws Exception {
    assertEquals(new Date(1700000000000L), DateUtil.extractDateFromLongOrString("1700000000000"));
    // The fraction after the millis is dropped: 1700000000000.9 gives the same Date as
    // 1700000000000.
    assertEquals(new Date(1700000000000L), DateUtil.extractDateFromLongOrString("1700000000000.9"));
    // The expected value is parsed in the JVM's default zone, so the assertion holds only while
    // DateUtil reads this format in that zone too.
    assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").parse("20240229123045"), DateUtil.extractDateFromLongOrString("20240229123045"));
    assertEquals(new SimpleDateFormat("MM/dd/yyyy").parse("02/29/2024"), DateUtil.extractDateFromLongOrString("02/29/2024"));
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-29 12:30:45"), DateUtil.getFromString("2024-02-29 12:30:45"));
    // Text that fits none of the formats makes it throw CommonExceptions.
    assertThrows(CommonExceptions.class, () -> DateUtil.extractDateFromLongOrString("yesterday"));
  }

  @Test
  void localDateTimesAreUtc() {
    LocalDateTime time = DateUtil.toLocalDateTime(0L);
    // Epoch zero maps to midnight on 1970-01-01 with no offset, which holds only when the
    // conversion uses UTC rather than the local zone.
    assertEquals(LocalDateTime.of(1970, 1, 1, 0, 0), time);
    assertEquals(0L, DateUtil.toEpochMs(time));
    assertEquals("1970-01-01", DateUtil.dateToString(DateUtil.toDate(time)).substring(0, 10));
  }
}
