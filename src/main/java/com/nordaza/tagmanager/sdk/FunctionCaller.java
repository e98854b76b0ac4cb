/*
 * Passes function-tag and function-macro calls to the two FunctionExecutor callbacks given at
 * construction, and returns what they return. Both paths lock on the FunctionExecutor class
 * object, so calls through every FunctionCaller instance run one at a time. Tag calls use the
 * caller's parameters, while macro calls fetch theirs from DataCenter by macro name inside the
 * lock.
 */
package com.nordaza.tagmanager.sdk;

import com.nordaza.tagmanager.util.Logger;

import java.util.Map;

/**
 * Function回调
 */
public class FunctionCaller {
    private final FunctionExecutor functionCallback;
    private final FunctionExecutor macroCallback;

    interface FunctionExecutor {
        Object invoke(String funcName, Map<String, Object> parameters);
    }

    FunctionCaller(FunctionExecutor functionCallback, FunctionExecutor macroCallback) {
        super();
        this.functionCallback = functionCallback;
        this.macroCallback = macroCallback;
    }

    /**
     * 执行FuncCall标签
     */
    Object runFunctionTag(String funcName, Map<String, Object> parameters) {
        if (funcName == null) {
            Logger.debug("executeFunction: funcName is null");
            // A null name gives an empty string here, but resolveMacro gives null.
            return "";
        }
        Logger.info("call FuncCall Tag: " + funcName);
        synchronized (FunctionExecutor.class) {
            return functionCallback.invoke(funcName, parameters);
        }
    }

    /**
     * 执行FuncCall类型的宏规则
     */
    public Object resolveMacro(String macroName, String funcName) {
        if (funcName == null) {
            Logger.debug("executeFunction: funcName is null");
            return null;
        }
        if (macroName == null) {
            Logger.debug("executeFunction: macroName is null");
            return null;
        }
        Logger.info("call FuncCall Macro" + macroName);

        synchronized (FunctionExecutor.class) {
            Map<String, Object> parameters = DataCenter.getInstance().getMacroParameters(macroName);
            return macroCallback.invoke(funcName, parameters);
        }
    }

}
