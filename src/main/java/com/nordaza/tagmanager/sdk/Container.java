package com.nordaza.tagmanager.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.nordaza.tagmanager.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Container is the "execution" concept of the TagManager, which also
 * controls the FunctionCaller.
 */
public class Container {

    private final Context context;
    private final String containerId;
    /**
     * Each callback map is its own lock, so read or write it only inside synchronized on that map.
     */
    private final Map<String, FunctionCallMacroCallback> macroCallbacks = new HashMap<>();
    private final Map<String, FunctionCallTagCallback> tagCallbacks = new HashMap<>();
    private FunctionCaller router;
    /**
     * Volatile so that a time set by update() on one thread is seen by getLastRefreshTime() on
     * another.
     */
    private volatile long lastRefreshTime;

    /**
     * Hands this container's router to the shared DataCenter, so function calls dispatched there
     * reach the callbacks registered on this container.
     */
    public Container(Context context, String containerId, long lastRefreshTime) {
        this.context = context.getApplicationContext();
        this.containerId = containerId;
        this.lastRefreshTime = lastRefreshTime;
        initRouter();
        DataCenter.getInstance().setFunctionExecutor(router);
    }

    private void initRouter() {
        router = new FunctionCaller(new FunctionCallTagExecutor(),
                new FunctionCallMacroExecutor());
    }

    public String getContainerId() {
        return containerId;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public FunctionCaller getRouter(){
        return router;
    }

    /**
     * Get the container version.
     *
     * @return version of the container
     */
    public String getVersion() {
        return DataCenter.getInstance().getContainerVersionId();
    }

    /**
     * Resolves a macro to whatever its registered callback returns. An unregistered name logs an
     * error and yields null.
     */
    private class FunctionCallMacroExecutor implements FunctionCaller.FunctionExecutor {
        @Override
        public Object invoke(String functionName, Map<String, Object> params) {
            // Invoke the correct callback here.
            Logger.info("FuncCallMacroExecutor execute funcName = " + functionName);
            FunctionCallMacroCallback callback = getMacroCallback(functionName);

            if(callback != null) {
                return callback.getValue(functionName, params);
            } else{
                Logger.error("FuncCallMacroExecutor execute error ," +
                        "[" + functionName + "] had not been registered");
                return null;
            }
        }
    }

    /**
     * Tag calls run only for their side effect. The result is always the empty string, whether or
     * not a callback is registered.
     */
    private class FunctionCallTagExecutor implements FunctionCaller.FunctionExecutor {
        @Override
        public Object invoke(String functionName, Map<String, Object> params) {
            // Invoke the correct callback here.
            FunctionCallTagCallback callback = getTagCallback(functionName);

            if(callback != null) {
                Logger.info("FuncCallTagExecutor execute funcName = " + functionName);
                callback.execute(functionName, params);
                return "";
            }else {
                Logger.error("FuncCallTagExecutor execute error ," + "[" + functionName +
                        "] had not been registered");
                return "";
            }
        }
    }

    public interface FunctionCallTagCallback {
        public void execute(String functionName, Map<String, Object> parameters);
    }

    public interface FunctionCallMacroCallback {
        public Object getValue(String functionName, Map<String, Object> parameters);
    }

    /**
     * Register a callback to be invoked when a Tag function call is encountered.
     * The callback is registered to function functionName. If another callback
     * had been registered to functionName, the old
     * one will be replaced with this one.
     *
     * @param functionName the name of the function call Tag function.
     * @param callback the callback to be invoked when the specified functionName is encountered.
     */
    public void registerFunctionCallTagCallback(String functionName,
                                                FunctionCallTagCallback callback) {
        // A null callback is rejected up front, so a stored entry is never null and a null lookup
        // means "not registered".
        if (callback == null) {
            throw new NullPointerException("Function call Tag callback must be non-null");
        }
        synchronized(tagCallbacks) {
            // Re-registering a name still succeeds. The previous callback is only logged and then
            // overwritten.
            if (tagCallbacks.containsKey(functionName)) {
                FunctionCallTagCallback oldCallback = tagCallbacks.get(functionName);
                if (oldCallback != null) {
                    String message  = "[" + functionName + "] was originally registered here. " +
                            "Are you missing a call to unRegisterFunctionCallTagCallback()?\n";
                    Logger.error(message);
                }
            }
            tagCallbacks.put(functionName, callback);
        }
    }

    /**
     * Unregister the callback for a Tag function call.
     *
     * @param functionName the name of the function call Tag function.
     * @see #registerFunctionCallTagCallback(String, FunctionCallTagCallback)
     */
    public void unRegisterFunctionCallTagCallback(String functionName) {
        synchronized (tagCallbacks) {
            tagCallbacks.remove(functionName);
        }
    }

    private FunctionCallTagCallback getTagCallback(String functionName) {
        synchronized (tagCallbacks) {
            return tagCallbacks.get(functionName);
        }
    }

    /**
     * Register a callback to be invoked when a Macro function call is encountered.
     * The callback is registered to function functionName. If another callback
     * had been registered to functionName, the old
     * one will be replaced with this one.
     *
     * @param functionName the name of the function call Macro function.
     * @param callback the callback to be invoked when the specified functionName is encountered.
     */
    public void registerFunctionCallMacroCallback(String functionName,
                                                  FunctionCallMacroCallback callback) {
        // Same contract as the Tag variant: null is rejected, and a duplicate name is logged and
        // replaced.
        if (callback == null) {
            throw new NullPointerException("Function call Macro callback must be non-null");
        }
        synchronized(macroCallbacks) {
            if (macroCallbacks.containsKey(functionName)) {
                FunctionCallMacroCallback oldCallback = macroCallbacks.get(functionName);
                if (oldCallback != null) {
                    String message  = "[" + functionName + "] was originally registered here. " +
                            "Are you missing a call to unRegisterFunctionCallMacroCallback()?\n";
                    Logger.error(message);
                }
            }
            macroCallbacks.put(functionName, callback);
        }
    }

    /**
     * Unregister the callback for a Macro function call.
     *
     * @param functionName the name of the function call Macro function.
     * @see #registerFunctionCallMacroCallback(String, FunctionCallMacroCallback)
     */
    public void unRegisterFunctionCallMacroCallback(String functionName) {
        synchronized (macroCallbacks) {
            macroCallbacks.remove(functionName);
        }
    }

    private FunctionCallMacroCallback getMacroCallback(String functionName) {
        synchronized (macroCallbacks) {
            return macroCallbacks.get(functionName);
        }
    }

    /**
     * An empty key, or a container whose router was cleared by release(), yields "" without
     * consulting DataCenter.
     */
    public String getString(String key) {
        if (TextUtils.isEmpty(key)) {
            Logger.warn("container getString is null key");
            return "";
        }

        if(router == null){
            Logger.error("container is release");
            return "";
        }
        return DataCenter.getInstance().getString(key);
    }

    /**
     * Clear all the resources for the container.
     */
    public void release() {
        // After this, getString() always returns "" and TagManager no longer holds a loader under
        // this id. The router is set only in the constructor, so a released container stays
        // released.
        synchronized (tagCallbacks) {
            tagCallbacks.clear();
        }
        synchronized (macroCallbacks) {
            macroCallbacks.clear();
        }
        router = null;
        TagManager.getInstance(context).removeLoader(getContainerId());
    }

    /**
     * Only records the refresh time; no data is reloaded here.
     */
    public void update(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }
}
