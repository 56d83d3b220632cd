/*
 * Enumerates the comparison operators for view conditions. Each one pairs an id, a JSON display
 * name and a SQL fragment with a ConditionBuilder chosen at construction. addCondition passes the
 * statement builder, column name, column type and value, together with the operator, to that
 * builder. LIKE-style operators keep a template as their sqlName and get a builder made from it.
 * Operators that take no value append sqlName alone, and comparisons append sqlName followed by
 * the value.
 */
package com.backendless.datamodel.enums.view;

import com.backendless.datamodel.enums.DataColumnTypeEnum;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import java.util.function.Function;

import static lombok.AccessLevel.PRIVATE;

@Getter
@FieldDefaults(level = PRIVATE, makeFinal = true)
public enum ConditionOperator implements FunctionAndOperatorRepresentationDescriptor {

  EQUAL(0, "equal", "=", ConditionBuilders.builderWithCustomCondValue),
  NOT_EQUAL(1, "notEqual", "<>", ConditionBuilders.builderWithCustomCondValue),
  /**
   * Passing a method reference selects the Function constructor, which calls
   * builderWithLikePattern with this sqlName once, when the enum is loaded.
   */
  CONTAINS(2, "contains", "like '%" + ConditionBuilders.LIKE_PLACEHOLDER + "%'", ConditionBuilders::builderWithLikePattern),
  NOT_CONTAINS(3, "notContains", "not like '%" + ConditionBuilders.LIKE_PLACEHOLDER + "%'", ConditionBuilders::builderWithLikePattern),
  START_WITH(4, "startsWith", "like '" + ConditionBuilders.LIKE_PLACEHOLDER + "%'", ConditionBuilders::builderWithLikePattern),
  NOT_START_WITH(5, "notStartsWith", "not like '" + ConditionBuilders.LIKE_PLACEHOLDER + "%'", ConditionBuilders::builderWithLikePattern),
  ENDS_WITH(6, "endsWith", "like '%" + ConditionBuilders.LIKE_PLACEHOLDER + "'", ConditionBuilders::builderWithLikePattern),
  NOT_ENDS_WITH(7, "notEndsWith", "not like '%" + ConditionBuilders.LIKE_PLACEHOLDER + "'", ConditionBuilders::builderWithLikePattern),
  /**
   * These sqlNames already hold the whole test, so any value passed to addCondition is ignored.
   */
  IS_EMPTY(8, "isEmpty", "= ''", ConditionBuilders.builderWithoutCustomCondValue),
  IS_NOT_EMPTY(9, "isNotEmpty", "!= ''", ConditionBuilders.builderWithoutCustomCondValue),
  IS_NULL(10, "isNull", "is null", ConditionBuilders.builderWithoutCustomCondValue),
  IS_NOT_NULL(11, "isNotNull", "is not null", ConditionBuilders.builderWithoutCustomCondValue),
  IS_TRUE(12, "isTrue", "= true", ConditionBuilders.builderWithoutCustomCondValue),
  IS_NOT_TRUE(13, "isNotTrue", "!= true", ConditionBuilders.builderWithoutCustomCondValue),
  IS_FALSE(14, "isFalse", "= false", ConditionBuilders.builderWithoutCustomCondValue),
  IS_NOT_FALSE(15, "isNotFalse", "!= false", ConditionBuilders.builderWithoutCustomCondValue),
  GREATER_THAN(16, ">", ">", ConditionBuilders.builderWithCustomCondValue),
  GREATER_THAN_OR_EQUALS(17, ">=", ">=", ConditionBuilders.builderWithCustomCondValue),
  LESS_THAN(18, "<", "<", ConditionBuilders.builderWithCustomCondValue),
  LESS_THAN_OR_EQUALS(19, "<=", "<=", ConditionBuilders.builderWithCustomCondValue);

  int id;

  @JsonValue
  String displayName;

  String sqlName;

  /**
   * Fixed for each constant and shared by every call to addCondition.
   */
  ConditionBuilders.ConditionBuilder conditionBuilder;

  @JsonCreator
  public static ConditionOperator fromDisplayName(final String displayName) {
    return Converter.fromDisplayName(values(), displayName);
  }

  public static ConditionOperator fromId(final int id) {
    return Converter.fromId(values(), id);
  }

  /**
   * Appends to statementBuilder with no separator or combinator. For CONTAINS, column title and
   * value a'b, it adds "title like '%a''b%'".
   */
  public void addCondition(final StringBuilder statementBuilder,
                           final String columnName,
                           final DataColumnTypeEnum columnType,
                           final String conditionalValue) {
    conditionBuilder.build(statementBuilder, columnName, columnType, conditionalValue, this);
  }

  /**
   * Used for LIKE templates. The producer receives sqlName, so the resulting builder captures the
   * prefix and suffix around the placeholder.
   */
  ConditionOperator(final int id, final String displayName, final String sqlName,
                    final Function<String, ConditionBuilders.ConditionBuilder> conditionBuilderProducer) {
    this.id = id;
    this.displayName = displayName;
    this.sqlName = sqlName;
    this.conditionBuilder = conditionBuilderProducer.apply(sqlName);
  }

  /**
   * Takes a ready builder. builderWithCustomCondValue and builderWithoutCustomCondValue read the
   * operator's sqlName on each call rather than capturing it.
   */
  ConditionOperator(final int id, final String displayName, final String sqlName,
                    final ConditionBuilders.ConditionBuilder conditionBuilder) {
    this.id = id;
    this.displayName = displayName;
    this.sqlName = sqlName;
    this.conditionBuilder = conditionBuilder;
  }

}
