/*
 * Enumerates date, time and string transformations, each with an id, a JSON display name and a SQL
 * function name. Lookups go through Converter, and Jackson uses the display name for both
 * serialization and deserialization.
 */
package com.backendless.datamodel.enums.view;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
public enum Transformation implements FunctionAndOperatorRepresentationDescriptor {

  DATE(0, "date", "date"),
  TIME(1, "time", "time"),
  WEEK(2, "week", "week"),
  MONTH(3, "month", "month"),
  QUARTER(4, "quarter", "quarter"),
  YEAR(5, "year", "year"),
  DAY_OF_MONTH(6, "dayOfMonth", "dayOfMonth"),
  DAY_OF_WEEK(7, "dayOfWeek", "dayOfWeek"),
  DAY_OF_YEAR(8, "dayOfYear", "dayOfYear"),
  HOUR(9, "hour", "hour"),
  MINUTE(10, "minute", "minute"),
  SECOND(11, "second", "second"),
  /**
   * From here on, display names are uppercase and differ from the lowercase SQL names. JSON must
   * therefore send "TRIM" rather than "trim", and TO_UPPER_CASE is written as "UPPER".
   */
  TRIM(12, "TRIM", "trim"),
  REVERSE(13, "REVERSE", "reverse"),
  TO_UPPER_CASE(14, "UPPER", "upper"),
  TO_LOWER_CASE(15, "LOWER", "lower");

  int id;

  @JsonValue
  String displayName;

  String sqlName;

  @JsonCreator
  public static Transformation fromDisplayName(final String displayName) {
    return Converter.fromDisplayName(values(), displayName);
  }

  /**
   * fromId(14) returns TO_UPPER_CASE. Ids run from 0 to 15 with no gaps, and any other id throws.
   */
  public static Transformation fromId(final int id) {
    return Converter.fromId(values(), id);
  }

  Transformation(final int id, final String displayName, final String sqlName) {
    this.id = id;
    this.displayName = displayName;
    this.sqlName = sqlName;
  }

}
