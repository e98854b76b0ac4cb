/*
 * Holds one trigger of the container's triggerMap with its filters in JSON order. Filter is an
 * inner class, so each one is made through trigger.new Filter() and keeps a reference to its
 * trigger. id, name and type have only setters here; the parser sets them to "" when the key is
 * missing.
 */
package com.nordaza.tagmanager.model;

import java.util.List;

/**
 * A trigger matches when all of its filters match.
 */
public class Trigger {

    private String id;
    private String name;
    private String type;
    /**
     * null when the JSON has no filters key, empty when the array is empty.
     */
    private List<Filter> filters;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    /**
     * One condition of the trigger, filled by the container parser.
     */
    public class Filter {

        /**
         * The parser always sets all three fields, to "" when a key is missing; a JSON number such
         * as 5 arrives as its string form "5".
         */
        private String macroName;
        private String value;
        private String condition;

        public String getMacroName() {
            return macroName;
        }

        public void setMacroName(String macroName) {
            this.macroName = macroName;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }
    }
}
