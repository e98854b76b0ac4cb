/*
 * Holds one parsed container as plain fields with getters and setters, and
 * ContainerRequest.parseContainer sets every field once after reading the whole JSON object. The
 * setters keep the references they are given, so the list and maps read back are the same objects
 * the parser built, and changes made through them show in the container.
 */
package com.nordaza.tagmanager.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * A parsed tag container: its identity, version, tags, and the macros and triggers keyed by id.
 */
public class Container {

    /**
     * -1 when the JSON has no projectId key; versionId uses the same default.
     */
    private int projectId;
    /**
     * Read from the JSON, so it can differ from the id a ContainerRequest uses to name the
     * container's file on disk.
     */
    private String containerId;
    private int versionId;
    private String owner;
    private String projectName;
    private String containerType;
    private String versionName;
    /**
     * null when the JSON has no tags key, empty when the array is empty; the order follows the
     * JSON array.
     */
    private ArrayList<Tag> tags;
    /**
     * Keyed by the member names of the JSON macroMap object; null when that key is absent.
     */
    private Map<String, Macro> macros;
    /**
     * Keyed by the member names of the JSON triggerMap object, which are Strings, while Tag keeps
     * its trigger ids as Integers.
     */
    private Map<String, Trigger> triggers;

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public int getVersionId() {
        return versionId;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Tag> tags) {
        this.tags = tags;
    }

    public Map<String, Macro> getMacros() {
        return macros;
    }

    public void setMacros(Map<String, Macro> macros) {
        this.macros = macros;
    }

    public Map<String, Trigger> getTriggers() {
        return triggers;
    }

    public void setTriggers(Map<String, Trigger> triggers) {
        this.triggers = triggers;
    }
}
