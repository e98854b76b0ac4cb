package com.nordaza.tagmanager.sdk;


/**
 * A loader is the result a PendingResult delivers, and it must be released when no longer used.
 */
public interface ContainerLoader extends Releasable, ResultProvider {

    /**
     * Called when the container is available, possibly multiple times.
     */
    public interface ContainerAvailableListener {
        public void onContainerAvailable(final ContainerLoader loader,
                                        final String containerId);
    }

    /**
     * Get the associated container.
     * If a newer container is pending, it replaces the current one first.
     *
     * @return the current container, or null if the loader is released
     */
    public Container getContainer();

    /**
     * Requests a refresh of the container from the server.
     */
    public void refresh();

    /**
     * Set a container available listener to call when the container is available,
     * possibly called multiple times.
     *
     * @param listener the container available listener
     */
    public void setContainerListener(final ContainerAvailableListener listener);

    /**
     * Applies newly fetched container data. The time argument is the last refresh time to record
     * on the container.
     */
    public void updateResponse(final com.nordaza.tagmanager.model.Container containerData, long time);
}
