/*
 * Drives one load of a container. setFinalResultCallback starts a disk load; whenever container
 * data reaches onLoaded, it either becomes a new DefaultContainerLoader or updates the one
 * TagManager already holds, the caller's callback receives the loader, and only then does a
 * network fetch start. Data arriving through onRefreshed is pushed into that loader, and the
 * loader's refresh() comes back here as requestRefresh, gated by a rate limiter. The caller's
 * callback is held through a SoftReference, so if it has been collected the result is dropped and
 * no network fetch follows.
 */
package com.nordaza.tagmanager.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.nordaza.tagmanager.model.Container;
import com.nordaza.tagmanager.util.Logger;
import com.nordaza.tagmanager.util.NetworkUtils;
import com.nordaza.tagmanager.util.RateLimiter;

import java.lang.ref.SoftReference;

public class NetContainerRequest extends PendingResult<ContainerLoader>
        implements DefaultContainerLoader.RefreshRequester, ContainerCallback {

    private final Context context;
    private final TagManager manager;
    private final Looper looper;
    private final String containerId;
    private final NetContainerLoader fetcher;
    private final DiskContainerLoader cache;
    private final RateLimiter refreshThrottle;
    /**
     * Checked at the start of onLoaded and onRefreshed; setting it does not stop loads already in
     * flight.
     */
    private volatile boolean cancelled;
    /**
     * Soft reference, so this request does not keep the caller's callback alive; notifyResult
     * checks whether it is still reachable.
     */
    private SoftReference<FinalResultCallback> callbackRef;
    /**
     * Set in onLoaded; onRefreshed does nothing while it is still null.
     */
    private ContainerLoader loader;

    public NetContainerRequest(Context context, TagManager manager, Looper looper,
                               String containerId, int defaultContainerResourceId, String url) {
        // The public constructor builds its own disk loader, network loader and refresh throttle;
        // the private one takes them ready-made.
        this(context,
            manager,
            looper,
            containerId,
            defaultContainerResourceId,
            new DiskContainerLoader(context, containerId, defaultContainerResourceId),
            new NetContainerLoader(context, containerId, url),
            new RateLimiter(30, 15 * 60 * 1000, 5 * 1000, "onRefresh container"));
    }

    private NetContainerRequest(Context context, TagManager manager, Looper looper,
                                String containerId,
                                int defaultContainerResourceId, DiskContainerLoader diskContainerLoader,
                                NetContainerLoader netContainerLoader, RateLimiter refreshThrottle) {
        this.context = context;
        this.manager = manager;
        // A null looper means the main looper; this looper is handed to any DefaultContainerLoader
        // created here.
        this.looper = looper != null ? looper : Looper.getMainLooper();
        this.containerId = containerId;
        cache = diskContainerLoader;
        fetcher = netContainerLoader;
        this.refreshThrottle = refreshThrottle;
    }

    /**
     * Start sending request to the server.
     */
    private void startNetRequest() {
        // With no network the fetch is skipped and only logged, and nothing here retries it.
        if(NetworkUtils.isNetworkAvailable(context.getApplicationContext())){
            fetcher.setCallback(this);
            fetcher.fetchContainer();
        }else{
            Logger.error("Network not Connected, can't request net container");
        }
    }

    private void startCacheLoad() {
        cache.setCallback(this);
        cache.loadFromDisk();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancel() {
        return cancelled;
    }

    /**
     * Asynchronously call the callback when container resource is ready.
     *
     * @param callback the callback when the resource is ready.
     */
    @Override
    public void setFinalResultCallback(final FinalResultCallback<? super ContainerLoader> callback) {
        // Storing the callback and starting the load happen together, so each call to this method
        // starts another disk load.
        callbackRef = new SoftReference<FinalResultCallback>(callback);
        startCacheLoad();
    }

    @Override
    public void onLoaded(Container containerData) {
        if (cancelled) { // 已经取消
            return;
        }

        // getLoader returns null when no loader is stored for the id or the stored one is
        // released. In that case a new DefaultContainerLoader is built, and it registers itself
        // with TagManager.
        ContainerLoader containerLoader = TagManager.getInstance(context).getLoader(containerId);
        if(containerLoader == null){
            Logger.debug("TagManager ContainerLoaderMap not contains containerId = " +
                            containerId);

            loader = new DefaultContainerLoader(context, containerId,
                    manager, containerData, looper, this, readLastRefreshTime());
        }else{
            loader = containerLoader;
            // An existing loader keeps its Container; only its data and refresh time are updated.
            containerLoader.updateResponse(containerData, readLastRefreshTime());
        }
        notifyResult(loader);
    }

    /**
     * callback when the resource is ready.
     */
    private void notifyResult(ContainerLoader loader) {
        if(loader == null){
            Logger.error("onResponse ContainerLoader is null");
            return;
        }
        Logger.info("request container success!");
        // inTime becomes true only if the callback was still reachable and has been called, and
        // the network fetch depends on it.
        boolean inTime = false;
        if (callbackRef != null) {
            FinalResultCallback callback = callbackRef.get();
            if (null != callback) {
                callback.onResult(loader);
                inTime = true;
            }
        }
        if (inTime) {
            // The network fetch follows the result delivery; startNetRequest registers this object
            // on the fetcher, so its callbacks come back here.
            startNetRequest();
        } else {
            Logger.error("requestNetContainer callback is null");
        }
    }

    @Override
    public void onRefreshed(Container containerData) {
        if (cancelled) { // 已经取消
            return;
        }
        if (loader != null) {
            loader.updateResponse(containerData, readLastRefreshTime());
        }
        Logger.info("update container success!");
    }

    /**
     * Reads the long stored under "lastTime" in the private "lastRefreshTime" preferences file. It
     * returns 0 when nothing is stored or the context is null, and this class never writes the
     * value.
     */
    private long readLastRefreshTime(){
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("lastRefreshTime", Context.MODE_PRIVATE);
            return sharedPreferences.getLong("lastTime", 0);
        }else{
            Logger.error("saveLastRefreshTime Context is null");
            return 0;
        }
    }

    /**
     * callback when the request failed.
     *
     * @param code the status code of the request failure.
     */
    @Override
    public void onFailed(ResultCode code) {
        // Failures are only logged: no callback is told and no retry is made.
        Logger.error(code.toString());
    }

    /**
     * For refresh requests send to the server (See {@link ContainerLoader#refresh()}), there
     * is a per instance throttle (based on the number of requests) so that we don't
     * do too many requests and abuse the refresh calls
     */
    @Override
    public void requestRefresh() {
        // When the throttle refuses, the refresh is dropped with no log and no later retry.
        if (refreshThrottle.tryAcquire()) {
            startNetRequest();
        }
    }

}
