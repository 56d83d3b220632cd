/*
 * Checks the SQL text that ConditionOperator.addCondition appends for several operators and column
 * types, and the lookup of an operator by its display name.
 */
package com.backendless.datamodel.enums.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.backendless.datamodel.enums.DataColumnTypeEnum;

import org.junit.jupiter.api.Test;

class ConditionOperatorTest {

  /**
   * Writes one condition for the column `name` into an empty builder and returns just that text.
   */
  static String condition(ConditionOperator operator, DataColumnTypeEnum type, String value) {
    StringBuilder sql = new StringBuilder();
    operator.addCondition(sql, "`name`", type, value);
    return sql.toString();
  }

  @Test
  void conditionsAreWrittenAsSql() {
    // A string value is quoted, with the single quote inside it doubled: O'Brien becomes
    // 'O''Brien'.
    assertEquals("`name` = 'O''Brien'", condition(ConditionOperator.EQUAL, DataColumnTypeEnum.STRING, "O'Brien"));
    // An INT value is written without quotes.
    assertEquals("`name` > 10", condition(ConditionOperator.GREATER_THAN, DataColumnTypeEnum.INT, "10"));
    // The input is a\b, and the expected SQL holds a\\b inside '%…%', so a single backslash comes
    // out doubled.
    assertEquals("`name` like '%a\\\\b%'", condition(ConditionOperator.CONTAINS, DataColumnTypeEnum.STRING, "a\\b"));
    assertEquals("`name` not like 'x%'", condition(ConditionOperator.NOT_START_WITH, DataColumnTypeEnum.TEXT, "x"));
    // IS_NULL ignores the given value.
    assertEquals("`name` is null", condition(ConditionOperator.IS_NULL, DataColumnTypeEnum.STRING, "ignored"));
    assertEquals(ConditionOperator.ENDS_WITH, ConditionOperator.fromDisplayName("endsWith"));
  }
}
