/*
 * Contract for objects that report their outcome as a ResultCode.
 */
package com.nordaza.tagmanager.sdk;

public interface ResultProvider {
    public ResultCode getResult();
}
