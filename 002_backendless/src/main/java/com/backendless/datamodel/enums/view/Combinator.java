/*
 * Enumerates the AND and OR combinators, each pairing an id, a JSON display name and a lowercase
 * SQL name. Lookups are delegated to Converter.
 */
package com.backendless.datamodel.enums.view;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
public enum Combinator implements FunctionAndOperatorRepresentationDescriptor {

  AND(0, "AND", "and"),
  OR(1, "OR", "or");

  int id;

  @JsonValue
  String displayName;

  String sqlName;

  /**
   * Matching is exact and case-sensitive, so "AND" maps to AND while "and" throws
   * IllegalArgumentException.
   */
  @JsonCreator
  public static Combinator fromDisplayName(final String displayName) {
    return Converter.fromDisplayName(values(), displayName);
  }

  /**
   * fromId(1) returns OR; any id other than 0 or 1 throws IllegalArgumentException.
   */
  public static Combinator fromId(final int id) {
    return Converter.fromId(values(), id);
  }

  Combinator(final int id, final String displayName, final String sqlName) {
    this.id = id;
    this.displayName = displayName;
    this.sqlName = sqlName;
  }

}
