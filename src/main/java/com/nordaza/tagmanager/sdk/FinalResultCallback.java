package com.nordaza.tagmanager.sdk;

/**
 * onResult method is called when the asynchronous request actually finishes.
 *
 */
public interface FinalResultCallback<R extends ResultProvider> {

    /**
     * Called with the finished request's result, for example a ContainerLoader.
     */
    public void onResult(R result);
}
