/*
 * Names the variable types a container can refer to and marks each one as built-in or not. Every
 * string constant's value equals its own field name, and the enum pairs each string with a flag:
 * eight types are flagged built-in, and the custom event, function call and data layer variable
 * types are not.
 */
package com.nordaza.tagmanager.constants;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public interface BuiltInConstants {

    String CONTAINER_ID = "CONTAINER_ID";
    String VERSION_ID = "VERSION_ID";
    String APP_ID = "APP_ID";
    String APP_NAME = "APP_NAME";
    String APP_VERSION = "APP_VERSION";
    String DEVICE_PLATFORM = "DEVICE_PLATFORM";
    String DEVICE_NAME = "DEVICE_NAME";
    String SDK_VERSION = "SDK_VERSION";
    String FUNC_CALL = "FUNC_CALL";
    String CUSTOM_EVENT = "CUSTOM_EVENT";
    String DATA_LAYER_VARIABLE = "DATA_LAYER_VARIABLE";

    enum BuiltInConstType {
        TYPE_APP_ID(APP_ID, true),
        TYPE_APP_NAME(APP_NAME, true),
        TYPE_APP_VERSION_CODE(APP_VERSION, true),
        TYPE_CONTAINER_ID(CONTAINER_ID, true),
        TYPE_DEVICE_PLATFORM(DEVICE_PLATFORM, true),
        TYPE_SDK_VERSION(SDK_VERSION, true),
        TYPE_VERSION_ID(VERSION_ID, true),
        TYPE_DEVICE_NAME(DEVICE_NAME, true),
        TYPE_CUSTOM_EVENT(CUSTOM_EVENT, false),
        TYPE_FUNC_CALL(FUNC_CALL, false),
        TYPE_DATA_LAYER_VARIABLE(DATA_LAYER_VARIABLE, false);

        final String name;
        final boolean isBuildInConst;

        BuiltInConstType(String name, boolean isBuildInConst) {
            this.name = name;
            this.isBuildInConst = isBuildInConst;
        }

        /**
         * Scans every enum value for an exact name match and returns that entry's flag. For
         * example, "APP_NAME" gives true and "CUSTOM_EVENT" gives false, while an empty, null or
         * unknown string gives false.
         */
        public static boolean isBuildInConstType(String typeStr) {
            if (TextUtils.isEmpty(typeStr)) {
                return false;
            }
            List<BuiltInConstType> types = Arrays.asList(BuiltInConstType.values());
            for (BuiltInConstType type : types) {
                if (typeStr.equals(type.name)) {
                    return type.isBuildInConst;
                }
            }
            return false;
        }
    }
}
