/*
 * Enumerates aggregate functions, each with a numeric id, a display name that Jackson uses for
 * JSON, and a SQL name. Lookups by either key go through Converter.
 */
package com.backendless.datamodel.enums.view;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
public enum AggregationFunction implements FunctionAndOperatorRepresentationDescriptor {

  AVG(0, "avg", "avg"),
  COUNT(1, "count", "count"),
  MAX(2, "max", "max"),
  MIN(3, "min", "min"),
  SUM(4, "sum", "sum");

  /**
   * Ids run from 0 to 4 with no gaps. fromId returns the first match, so ids must stay unique.
   */
  int id;

  @JsonValue
  String displayName;

  String sqlName;

  /**
   * Jackson deserializes JSON strings through this method. Null yields null, and an unknown name
   * throws IllegalArgumentException.
   */
  @JsonCreator
  public static AggregationFunction fromDisplayName(final String displayName) {
    return Converter.fromDisplayName(values(), displayName);
  }

  public static AggregationFunction fromId(final int id) {
    return Converter.fromId(values(), id);
  }

  AggregationFunction(final int id, final String displayName, final String sqlName) {
    this.id = id;
    this.displayName = displayName;
    this.sqlName = sqlName;
  }

}
