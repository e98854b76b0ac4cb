/*
 * Static helpers that compare a value with an operand, either as a regular expression or as
 * numbers. The regex helpers compile the operand on every call and use find, so the pattern may
 * match anywhere in the value: "b" matches "abc", and ^ and $ are needed for a whole-value match.
 * An operand that is not a valid pattern throws PatternSyntaxException to the caller.
 */
package com.nordaza.tagmanager.util;

import java.util.regex.Pattern;

/**
 * The comparisons behind the trigger filters' operators.
 */
public final class Comparisons {

    private Comparisons() {
    }

    /**
     * True when the pattern is found in the value.
     */
    public static boolean matchesRegex(String value, String operand) {
        return Pattern.compile(operand).matcher(value).find();
    }

    public static boolean matchesRegexIgnoreCase(String value, String operand) {
        return Pattern.compile(operand, Pattern.CASE_INSENSITIVE).matcher(value).find();
    }

    /**
     * Compares both strings as numbers; false (no match) where either is not a number.
     */
    public static boolean isLessThan(String value, String operand) {
        // Numeric rather than text order: "9" against "10" gives true here, though "9" sorts after
        // "10" as a string. With "abc" and "5" it compares NaN < 5, which is false.
        return toNumber(value) < toNumber(operand);
    }

    public static boolean isGreaterThan(String value, String operand) {
        return toNumber(value) > toNumber(operand);
    }

    /**
     * NaN for text that is not a number: NaN is neither less nor greater than anything.
     */
    private static double toNumber(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
