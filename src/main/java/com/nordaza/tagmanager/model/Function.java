/*
 * Describes one funcCall object of a tag or macro: a name and an ordered list of key/value
 * parameters. Parameter is an inner class, so each one is made through function.new Parameter()
 * and stays tied to the Function that made it.
 */
package com.nordaza.tagmanager.model;

import java.util.ArrayList;

/**
 * A function call of a tag or macro: the registered callback's name and its parameters.
 */
public class Function {

    private String name;
    /**
     * The parser calls setParameters only when the JSON has a parameters key.
     */
    private ArrayList<Parameter> parameters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(ArrayList<Parameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * One key/value parameter of the function.
     */
    public class Parameter {

        /**
         * Both fields stay null when the JSON object lacks that key.
         */
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
