/*
 * Contract for objects whose held resources can be released.
 */
package com.nordaza.tagmanager.sdk;

public interface Releasable {
    public void release();
}
