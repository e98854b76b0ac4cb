/*
 * Holds one entry of the container's tags array, filled by parseTag. Trigger ids are sets of
 * Integers, so a repeated id in the JSON is kept once and the array order is lost. Container's
 * trigger map uses String keys, so matching a tag's ids against it needs a conversion.
 */
package com.nordaza.tagmanager.model;

import java.util.Set;

/**
 * A tag: its function runs when one of its firing triggers matches and none of its blocking
 * triggers does.
 */
public class Tag {

    /**
     * -1 when the JSON tag has no id key.
     */
    private int id;
    private String name;
    private String type;
    private boolean liveOnly;
    /**
     * null when the key is absent and an empty set when the array is empty; blockingTriggerIds
     * follows the same rule.
     */
    private Set<Integer> firingTriggerIds;
    private Set<Integer> blockingTriggerIds;
    /**
     * null when the tag has no funcCall object.
     */
    private Function function;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLiveOnly(boolean liveOnly) {
        this.liveOnly = liveOnly;
    }

    public Set<Integer> getFiringTriggerIds() {
        return firingTriggerIds;
    }

    public void setFiringTriggerIds(Set<Integer> firingTriggerIds) {
        this.firingTriggerIds = firingTriggerIds;
    }

    public Set<Integer> getBlockingTriggerIds() {
        return blockingTriggerIds;
    }

    public void setBlockingTriggerIds(Set<Integer> blockingTriggerIds) {
        this.blockingTriggerIds = blockingTriggerIds;
    }

    public Function getFunction() {
        return function;
    }

    public void setFunction(Function function) {
        this.function = function;
    }
}
