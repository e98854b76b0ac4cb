/*
 * Holds two string keys, for function calls and UA, as interface constants.
 */
package com.nordaza.tagmanager.constants;

public interface AnalyticsKeys {

    String FUNC_CALL = "FUNC_CALL";
    String UA = "UA";
}
