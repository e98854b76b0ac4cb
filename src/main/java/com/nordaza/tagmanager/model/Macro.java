/*
 * Holds one entry of the container's macroMap, and the parser sets every field, using "" for a
 * missing string and a null function when there is no funcCall key.
 */
package com.nordaza.tagmanager.model;

/**
 * A macro: a named value resolved by its type (a built-in constant, a function call or the data
 * layer), with a default value.
 */
public class Macro {

    private String type;
    private String defaultValue;
    private String name;
    /**
     * null unless the macro's JSON has a funcCall object.
     */
    private Function function;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Function getFunction() {
        return function;
    }

    public void setFunction(Function function) {
        this.function = function;
    }
}
