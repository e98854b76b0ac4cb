/*
 * Sixteen comparison operator names held as string constants, each value identical to its field
 * name, so an operator read as text can be matched with plain string equality.
 */
package com.nordaza.tagmanager.constants;

public interface ComparisonOperator {
    String EQUALS = "EQUALS";
    String CONTAINS = "CONTAINS";
    String NOT_CONTAIN = "NOT_CONTAIN";
    String STARTS_WITH = "STARTS_WITH";
    String NOT_START_WIDTH = "NOT_START_WIDTH";
    String ENDS_WITH = "ENDS_WITH";
    String NOT_END_WITH = "NOT_END_WITH";
    String REGEXP = "REGEXP";
    String NOT_REGEXP = "NOT_REGEXP";
    String REGEXP_IGNORE_CASE = "REGEXP_IGNORE_CASE";
    String NOT_REGEXP_IGNORE_CASE = "NOT_REGEXP_IGNORE_CASE";
    String LESS = "LESS";
    String LESS_OR_EQUAL = "LESS_OR_EQUAL";
    String GREATER = "GREATER";
    String GREATER_OR_EQUAL = "GREATER_OR_EQUAL";
    String NOT_EQUAL = "NOT_EQUAL";
}
