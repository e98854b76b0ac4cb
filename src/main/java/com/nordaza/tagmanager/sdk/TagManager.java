/*
 * Process-wide entry point: a lazily created singleton that owns one data layer, a factory for
 * container requests and a map of container loaders keyed by container id.
 * loadContainerPreferFresh creates a request through the factory. DefaultContainerLoader instances
 * add themselves with putLoader, and getLoader hands them back or evicts released ones. Container
 * and loader release remove entries through removeLoader and clearLoaders.
 */
package com.nordaza.tagmanager.sdk;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TagManager {

    // singleton instance
    private static volatile TagManager instance;

    /**
     * Application context, taken from the caller's context in getInstance.
     */
    private final Context context;
    private final TGDataLayer dataLayer;
    private final ContainerRequestFactory requestFactory;
    /**
     * Concurrent map, so single put, get and remove calls may come from different threads; it
     * rejects null keys and values.
     */
    private final ConcurrentMap<String, ContainerLoader> loaders;

    private TagManager(Context context, ContainerRequestFactory requestFactory,
                       TGDataLayer dataLayer) {
        // Runs only for the first instance, so SdkConfig is initialised once, with the first
        // context.
        SdkConfig.init(context);
        this.context = context;
        this.dataLayer = dataLayer;
        this.requestFactory = requestFactory;
        this.loaders = new ConcurrentHashMap<String, ContainerLoader>();
    }

    public static TagManager getInstance(Context context) {
        // Double-checked creation: the volatile field lets later calls skip the lock. The context
        // is checked and used only on the first call; after that the argument is ignored, so even
        // a null context returns the existing instance.
        if(instance == null){
            synchronized (TagManager.class){
                if(instance == null){
                    if (context == null) {
                        throw new NullPointerException("TagManager.getInstance context is null");
                    }
                    Context appContext = context.getApplicationContext();
                    ContainerRequestFactory containerRequestFactory =
                            new ContainerRequestFactory() {

                                @Override
                                public NetContainerRequest createRequest(Context context,
                                                                         TagManager tagManager,
                                                                         Looper looper,
                                                                         String containerId,
                                                                         int defaultContainerResourceId,
                                                                         String url) {
                                    return new NetContainerRequest(context, tagManager, looper,
                                            containerId, defaultContainerResourceId, url);
                                }

                            };
                    // Built once here with a NoOpDataLayer storage; getTGDataLayer returns this
                    // same object to every caller, including each loader.
                    TGDataLayer dataLayer = new TGDataLayer(new NoOpDataLayer());
                    instance = new TagManager(appContext, containerRequestFactory, dataLayer);
                }
            }
        }
        return instance;
    }

    /**
     * Enables or disables verbose logging of the SDK.
     */
    public void setVerboseLogEnabled(boolean verboseEnabled) {
        SdkConfig.setDebug(verboseEnabled);
    }

    /**
     * @return the TGDatalayer instance;
     */
    public TGDataLayer getTGDataLayer() {
        return dataLayer;
    }

    /**
     * 请求资源
     * @return 该loader提供资源
     */
    public PendingResult<ContainerLoader> loadContainerPreferFresh(
            String containerId, int defaultContainerResourceId) {
        // A null looper makes the request, and any loader it creates, use the main looper; the URL
        // comes from SdkConfig.baseUrl. The returned request does nothing until
        // setFinalResultCallback is called.
        return requestFactory.createRequest(context, this, null /* default Looper */,
                containerId, defaultContainerResourceId, SdkConfig.baseUrl);
    }

    /**
     * Returns null for an unknown id or a released loader. Calling getContainer here also swaps in
     * any pending container of a DefaultContainerLoader.
     */
    public ContainerLoader getLoader(String containerId){
        if(loaders == null){
            return null;
        }

        if (loaders.isEmpty()) {
            return null;
        }

        if (!loaders.containsKey(containerId)) {
            return null;
        }
        ContainerLoader loader = loaders.get(containerId);
        if (loader == null) {
            return null;
        }
        // A released loader answers getContainer with null. release is then called on it again,
        // which for a DefaultContainerLoader only logs.
        if (loader.getContainer() == null) {
            loader.release();
            return null;
        }
        return loader;
    }

    /**
     * Replaces any loader already stored for the id; a null id or loader throws
     * NullPointerException from the concurrent map.
     */
    public void putLoader(String containerId, ContainerLoader loader) {
        loaders.put(containerId, loader);
    }

    public void removeLoader(String containerId) {
        if (loaders.containsKey(containerId)) {
            loaders.remove(containerId);
        }
    }

    /**
     * Removes every loader, not only one; DefaultContainerLoader.release calls this.
     */
    public void clearLoaders() {
        if (loaders != null) {
            loaders.clear();
        }
    }

    /**
     * Lets getInstance choose how requests are built; the implementation given there creates a
     * NetContainerRequest from the same arguments.
     */
    public interface ContainerRequestFactory {
        public NetContainerRequest createRequest(Context context, TagManager tagManager,
                                                 Looper looper, String containerId,
                                                 int defaultContainerResourceId,
                                                 String url);
    }
}
