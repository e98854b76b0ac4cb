package com.nordaza.tagmanager.sdk;

/**
 * A PendingResult represents an asynchronous request and its result.
 * Call setFinalResultCallback(FinalResultCallback) to receive the request result.
 *
 */
public abstract class PendingResult<R extends ResultProvider> {
    /**
     * Cancel the current outstanding call, if any.
     */
    public abstract void cancel();

    /**
     * Test if the current asynchronous request is canceled.
     *
     * @return true if the current asynchronous call is canceled.
     */
    public abstract boolean isCancel();

    /**
     * Set the callback to be called when the result is ready.
     *
     * @param callback the callback to be called when the result is available
     */
    public abstract void setFinalResultCallback(FinalResultCallback<? super R> callback);
}
