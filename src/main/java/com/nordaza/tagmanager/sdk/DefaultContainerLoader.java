/*
 * Owns one Container for a container id, swaps in newer data as it arrives, and tells a registered
 * listener on a chosen looper thread. The constructor seeds DataCenter with the initial data,
 * builds the Container and a DataRouter, and registers the loader in TagManager. Later,
 * updateResponse pushes fresh data through DataCenter and the DataRouter and marks the container
 * pending, which notifyListener then reports. State changes run under the instance lock, while the
 * listener itself is called later on the looper thread through ContainerHandler. After release,
 * the methods that check the released flag log or return early.
 */
package com.nordaza.tagmanager.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordaza.tagmanager.util.Logger;

/**
 * Default ContainerLoader: holds the current container and notifies the listener
 * when a newer one becomes available.
 *
 */
public class DefaultContainerLoader implements ContainerLoader {

    private final String containerId;
    private final DataRouter dataRouter;
    private final Looper looper;
    /**
     * Set once by release and never cleared; methods that see it true return early.
     */
    private boolean released;
    private ContainerHandler listener;
    private TagManager tagManager;
    private Container container;
    // newer container, swapped in on the next getContainer() or listener notification
    private Container pendingContainer;
    /**
     * Assigned only in the constructor, so getResult always reports SUCCESS.
     */
    private ResultCode status;

    private RefreshRequester refresher;

    public DefaultContainerLoader(Context context, String containerId,
                                  TagManager tagManager,
                                  com.nordaza.tagmanager.model.Container containerData, Looper looper,
                                  RefreshRequester refresher, long lastRefreshTime) {
        this.tagManager = tagManager;
        Context application = context.getApplicationContext();

        this.containerId = containerId;
        // 初始化数据中心
        DataCenter.getInstance().initData(containerData);
        // DataCenter is seeded first; the Container constructor then installs its FunctionCaller
        // as DataCenter's function executor.
        this.container = new Container(application, containerId, lastRefreshTime);
        this.released = false;
        this.dataRouter = new DataRouter(this.container, application, tagManager.getTGDataLayer());
        // A null looper falls back to the main looper, so listener callbacks then run on the main
        // thread.
        this.looper = looper != null ? looper : Looper.getMainLooper();
        this.status = ResultCode.SUCCESS;
        // Registers this loader in TagManager under containerId, replacing any earlier entry for
        // that id; TagManager.getLoader finds it there later.
        this.tagManager.putLoader(containerId, this);
        this.refresher = refresher;

    }

    /**
     * Get the hosted resource.
     */
    @Override
    public synchronized Container getContainer() {
        // A released loader returns null here, and TagManager.getLoader takes that null as its cue
        // to release the loader and return null.
        if (this.released) {
            Logger.error("ContainerLoader is released");
            return null;
        }

        // A pending container set by loadContainer or updateResponse replaces the current one. In
        // updateResponse it is the same object, so only the pending reference is reset.
        if (pendingContainer != null) {
            container = pendingContainer;
            pendingContainer = null;
        }
        return container;
    }

    @Override
    public synchronized void refresh() {
        if (this.released) {
            Logger.error("refresh called on a released ContainerLoader.");
        } else {
            Logger.info("Attempting to refresh container from net");
            // Delegates to the refresher supplied at construction; nothing is returned here, and
            // new data arrives later through updateResponse.
            this.refresher.requestRefresh();
        }
    }

    public synchronized void loadContainer(Container container) {
        if (this.released) {
            return;
        }
        if (container == null) {
            Logger.error("load a null container");
            return;
        }

        // Mark the container as up to date.
        this.pendingContainer = container;
        // Make sure we notify the listener.
        notifyListener();
    }

    @Override
    public synchronized void setContainerListener(ContainerLoader.ContainerAvailableListener listener) {
        if (this.released) {
            Logger.error("ContainerLoader is released");
        } else if (listener == null) {
            this.listener = null;
        } else {
            // The listener is wrapped in a handler bound to the loader's looper and is notified at
            // once, so it learns about the container that is already loaded.
            this.listener = new ContainerHandler(looper, listener);
            notifyListener();
        }
    }

    /**
     * Callers hold the instance lock. Copies any pending container into container but leaves
     * pendingContainer set, so the next getContainer assigns the same object again. The message
     * carries container.getVersion(), DataCenter's container version id, which the listener
     * receives as its second argument.
     */
    private void notifyListener() {
        if (this.listener != null) {
            if (this.pendingContainer != null) {
                this.container = this.pendingContainer;
            }
            this.listener.sendContainerAvailable(this.container.getVersion());
        }
    }

    public interface RefreshRequester {

        /**
         * Requests to refresh the hosted container.
         */
        public void requestRefresh();
    }

    /**
     * Delivers container-available notifications to the listener on the given looper.
     */
    private class ContainerHandler extends Handler {
        private final ContainerLoader.ContainerAvailableListener listener;
        private static final int CONTAINER_AVAILABLE = 1;

        public ContainerHandler(Looper looper, ContainerLoader.ContainerAvailableListener listener) {
            super(looper);
            this.listener = listener;
        }

        public void sendContainerAvailable(final String containerName) {
            // Posts a message instead of calling the listener directly, so the listener runs on
            // the looper thread and never inside the loader's lock.
            this.sendMessage(obtainMessage(CONTAINER_AVAILABLE, containerName));
        }

        @Override
        public void handleMessage(Message msg) {
            // Only CONTAINER_AVAILABLE is sent by this class; any other code is just logged.
            switch (msg.what) {
                case CONTAINER_AVAILABLE:
                    notifyListener((String) msg.obj);
                    break;
                default:
                    Logger.error("ContainerHandler Don't know how to handle this message.");
            }
        }

        private void notifyListener(final String containerName) {
            if (listener != null) {
                listener.onContainerAvailable(DefaultContainerLoader.this, containerName);
            } else {
                Logger.debug("containerAvailableListener is null");
            }
        }
    }

    @Override
    synchronized public void release() {
        if (this.released) {
            Logger.error("Releasing a released ContainerLoader.");
        } else {
            // The flag is set first, so calls that were waiting on the lock see a released loader.
            this.released = true;
            // Empties TagManager's whole loader map, not just this id; Container.release then also
            // asks TagManager to remove this id.
            tagManager.clearLoaders();
            this.container.release();

            this.container = null;
            this.pendingContainer = null;
            this.listener = null;
            this.refresher = null;
            if (this.listener != null) {
                this.listener = null;
            }
        }
    }

    /**
     * Not synchronized; a released loader yields an empty string instead of the id.
     */
    String getContainerId() {
        if (this.released) {
            Logger.error("getContainerId called on a released ContainerLoader.");
            return "";
        }

        return containerId;
    }

    @Override
    public ResultCode getResult() {
        return status;
    }

    @Override
    public synchronized void updateResponse(com.nordaza.tagmanager.model.Container containerData, long lastRefreshTime) {

        // 只更新内容数据
        DataCenter.getInstance().updateData(containerData);
        // DataCenter and the DataRouter are updated before the released check below, so new data
        // reaches them even after this loader has been released.
        if(dataRouter != null){
            Logger.info("DataRouter updateResponse.");
            dataRouter.refreshContainer(containerData);
        }

        if (this.released) {
            return;
        }

        // Past this point the existing Container object is reused: its refresh time is updated and
        // it is marked pending again, so the listener hears of the new version while Container
        // references held by callers stay the same.
        if (this.container == null) {
            Logger.error("load a null container");
            return;
        }

        // lastRefreshTime代表上次刷新时间
        this.container.update(lastRefreshTime);

        // Mark the container as up to date.
        this.pendingContainer = this.container;
        // Make sure we notify the listener.
        notifyListener();
    }
}
