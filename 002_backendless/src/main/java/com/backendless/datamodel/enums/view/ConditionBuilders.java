/*
 * Supplies the strategies ConditionOperator uses to append one SQL condition: the column, the
 * operator and a quoted or raw value; the operator alone; or a LIKE template filled with the
 * value. Values placed inside quotes pass through escapeLiteral first.
 */
package com.backendless.datamodel.enums.view;

import com.backendless.datamodel.enums.DataColumnTypeEnum;

class ConditionBuilders {

  /**
   * Regex form of the placeholder, with the brace escaped so String.split treats it literally.
   */
  private static final String LIKE_PLACEHOLDER_PATTERN = "\\{placeholder}";

  public static final String LIKE_PLACEHOLDER = "{placeholder}";

  @FunctionalInterface
  public interface ConditionBuilder {

    void build(
        final StringBuilder statementBuilder,
        final String columnName,
        final DataColumnTypeEnum columnType,
        final String condVal,
        final ConditionOperator operator);
  }

  public static final ConditionBuilder builderWithCustomCondValue =
      (statementBuilder, columnName, columnType, condVal, operator) -> {
        statementBuilder.append(columnName).append(" ").append(operator.getSqlName()).append(" ");
        // Only string-like column types get quotes. For example, column age with GREATER_THAN and
        // value 5 gives "age > 5", while STRING column name with EQUAL and value Bob gives "name =
        // 'Bob'".
        if (DataColumnTypeEnum.STRING == columnType
            || DataColumnTypeEnum.TEXT == columnType
            || DataColumnTypeEnum.STRING_ID == columnType) {
          statementBuilder.append("'").append(escapeLiteral(condVal)).append("'");
        } else {
          statementBuilder.append(condVal);
        }
      };

  public static final ConditionBuilder builderWithoutCustomCondValue =
      (statementBuilder, columnName, columnType, condVal, operator) ->
          statementBuilder.append(columnName).append(" ").append(operator.getSqlName());

  // Splits the pattern around the placeholder and puts the condition value in between
  public static ConditionBuilder builderWithLikePattern(final String pattern) {
    // The pattern must contain the placeholder with text after it, because split drops a trailing
    // empty part and index 1 must exist. For "like '%{placeholder}%'" the prefix is "like '%" and
    // the suffix is "%'".
    String[] patternParts = pattern.split(LIKE_PLACEHOLDER_PATTERN);
    String patternPrefix = patternParts[0];
    String patternSuffix = patternParts[1];
    return (statementBuilder, columnName, columnType, condVal, operator) ->
        statementBuilder
            .append(columnName)
            .append(" ")
            .append(patternPrefix)
            .append(escapeLiteral(condVal))
            .append(patternSuffix);
  }

  /**
   * Doubles each backslash and each single quote, so O'Brien becomes O''Brien. Null stays null,
   * which StringBuilder appends as the text null.
   */
  private static String escapeLiteral(final String value) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", "\\\\").replace("'", "''");
  }
}
