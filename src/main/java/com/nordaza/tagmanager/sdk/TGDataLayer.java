/*
 * Keeps one merged key-value map fed by pushed events and updates, and hands that map to an
 * EventRouter after each push. Every update first waits on a latch for the storage load, then goes
 * into pendingEvents under a reentrant lock. pushEvent drains the queue into dataMap by deep merge
 * and routes the whole map with a listener that only logs. Storage is read into dataMap once in
 * the constructor, which also opens the latch. get drains pending updates before reading, so a
 * value queued by updateDataLayer alone is visible to it.
 */
package com.nordaza.tagmanager.sdk;

import com.nordaza.tagmanager.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 数据层 想要监听数据层的事件，必须调用pushEvent方法
 */
public class TGDataLayer {
    /**
     * Placeholder for list elements: at its index in a pushed list, the existing element is left
     * unchanged.
     */
    public static final Object SENTINEL = new Object();
    /**
     * Key under which pushEvent stores the event name, so dataMap holds the most recently pushed
     * event name.
     */
    public static final String EVENT_KEY = "event";

    private final HashMap<String, Object> dataMap;

    // 数据更新Lock
    private final ReentrantLock lock;
    /**
     * Updates waiting to be merged; reads and writes happen under lock.
     */
    private final LinkedList<Map<String, Object>> pendingEvents;
    /**
     * Opened once storage has been loaded; updateDataLayer waits on it.
     */
    private final CountDownLatch initLatch;
    private final DataLayerStorage storage;

    /**
     * Null until setRouter is called; pushes made before that merge their data but route nothing.
     */
    private EventRouter router;
    private DataRouter.EventsExecuteListener routerCallback;

    interface DataLayerStorage {
        Object getValue(String variableName);

        boolean loadInto(Map<String, Object> retHashMap);

        boolean close();
    }

    public interface EventRouter {
        void route(Map<String, Object> eventMap,
                          DataRouter.EventsExecuteListener eventExecuteListener);

    }

    /**
     * 默认的数据层持久层
     */
    TGDataLayer() {
        // The default storage loads nothing, returns null for every value and reports false on
        // close, so the layer starts empty.
        this(new DataLayerStorage() {
            public boolean loadInto(Map<String, Object> retHashMap) {
                return false;
            }

            public Object getValue(String key) {
                return null;
            }

            public boolean close() {
                return false;
            }
        });
    }

    TGDataLayer(DataLayerStorage dataLayerStorage) {
        storage = dataLayerStorage;
        dataMap = new HashMap<>();
        lock = new ReentrantLock();
        pendingEvents = new LinkedList<>();
        initLatch = new CountDownLatch(1);
        // loadStorage opens the latch during construction, so updates on a constructed layer do
        // not block on it.
        loadStorage();
        initCallback();
    }

    private void initCallback() {
        // Listener passed with every route call; it only logs the match count or the failure code.
        routerCallback = new DataRouter.EventsExecuteListener() {
            @Override
            public void onExecuted(int eventCount) {
                Logger.info("traversal tags done, match tag Count = " +
                        eventCount);
            }

            @Override
            public void onFailure(ResultCode failureCode) {
                Logger.error("execute tag onFail " + failureCode.toString());
            }

        };
    }

    /**
     * 从存储层加载数据
     */
    private void loadStorage() {
        // The boolean result is ignored, and the latch opens whether or not anything was loaded.
        storage.loadInto(dataMap);
        initLatch.countDown();
    }

    /**
     * 设置事件路由
     */
    public void setRouter(EventRouter router) {
        this.router = router;
    }

    public void release() {
        if (dataMap != null) {
            dataMap.clear();
        }
        if (pendingEvents != null) {
            pendingEvents.clear();
        }
        if (storage != null) {
            storage.close();
        }
    }

    /**
     * 事件推送
     */
    public void pushEvent(String eventName) {
        this.pushEvent(eventName, null);
    }

    /**
     * 事件推送
     */
    public void pushEvent(String eventName, Map<String, Object> dataMap) {

        // The pushed map is queued before the event name, so after draining the event key is
        // merged last and overrides any "event" entry in that map.
        if (dataMap != null && !dataMap.isEmpty()) {
            updateDataLayer(dataMap);
        }
        updateDataLayer(EVENT_KEY, eventName);
        processQueue();
    }

    /**
     * 处理队列数据
     */
    private void processQueue() {
        drainIfOutermost();
        // 投递给执行器
        routeToDataRouter();
    }

    private void drainIfOutermost() {
        // lock the dataLayer to send it all synchronously to our queue
        lock.lock();
        try {
            // A hold count of 1 means this thread holds the lock only for this call; a nested call
            // from code that already holds it skips the drain.
            if (lock.getHoldCount() == 1) {
                drainQueue();
            }
        } finally {
            // unlock the dataLayer.
            lock.unlock();
        }
    }

    /**
     * 键值对数据更新
     */
    public void updateDataLayer(String key, Object value) {
        updateDataLayer(singletonMap(key, value));
    }

    /**
     * 事件数据更新
     */
    public void updateDataLayer(Map<String, Object> map) {
        try {
            // An interrupt is logged and kept on the thread; the update is still queued.
            initLatch.await();
        } catch (InterruptedException e) {
            Logger.debug("DataLayer.push: unexpected InterruptedException");
            Thread.currentThread().interrupt();
        }
        enqueue(map);
    }

    /**
     * 投递队列
     * 当前简化流程，直接丢进队列
     */
    private void enqueue(Map<String, Object> map) {
        lock.lock();
        try {
            pendingEvents.offer(map);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 循环出队，合并进数据Map
     */
    private void drainQueue() {
        // Runs with the lock held and merges queued updates in order. With 500 queued items the
        // loop ends normally; with 501, the count reaches 501 after the last merge, the loop
        // breaks, the rest of the queue is discarded and a RuntimeException is thrown.
        int queueItems = 0;
        Map<String, Object> current;
        while ((current = pendingEvents.poll()) != null) {
            mergeIntoDataMap(current);
            queueItems++;
            if (queueItems > 500) {
                break;
            }
        }
        pendingEvents.clear();
        if (queueItems > 500) {
            throw new RuntimeException(
                    "Seems like an infinite loop of pushing to the data layer");
        }
    }

    /**
     * 将数据投递给任务分发器
     */
    private void routeToDataRouter() {
        // The router receives the whole merged dataMap, not only the latest event.
        if (null != router) {
            Logger.info("post events to the DataRouter");
            router.route(dataMap, routerCallback);
        } else {
            // Nothing is routed here; the merged values stay in dataMap, and the next push routes
            // the whole map.
            Logger.info("Container not prepared, save event into queue, waiting……");
        }
    }

    /**
     * Each key is merged as its own one-entry map, so every top-level value goes through mergeMaps
     * separately while dataMap's monitor is held.
     */
    private void mergeIntoDataMap(Map<String, Object> update) {
        synchronized (dataMap) {
            for (String key : update.keySet()) {
                Map<String, Object> tempUpdate = singletonMap(key, update.get(key));
                mergeMaps(tempUpdate, dataMap);
            }
        }
    }

    /**
     * Deep merge: lists merge element by element, maps recurse, and any other value, including
     * null, replaces the destination entry. A destination value of the wrong type is first
     * replaced by an empty list or map. For example, dst {a={x=1,y=2}} with src {a={y=3}} becomes
     * {a={x=1,y=3}}.
     */
    private void mergeMaps(Map<String, Object> src, Map<String, Object> dst) {
        // 将请求更新的数据，merge进内置数据Map
        for (String key : src.keySet()) {
            Object srcValue = src.get(key);
            if (srcValue instanceof List) {
                if (!(dst.get(key) instanceof List)) {
                    dst.put(key, new ArrayList<Object>());
                }
                mergeLists((List<Object>) srcValue, (List<Object>) dst.get(key));
            } else if (srcValue instanceof Map) {
                if (!(dst.get(key) instanceof Map)) {
                    dst.put(key, new HashMap<String, Object>());
                }
                mergeMaps((Map<String, Object>) srcValue, (Map<String, Object>) dst.get(key));
            } else {
                dst.put(key, srcValue);
            }
        }
    }

    /**
     * Merge source list into destination list.
     * Both lists can only have boxed types.
     */
    private void mergeLists(List<Object> src, List<Object> dst) {

        // Pads dst with nulls up to src's length, and dst never shrinks. For example, dst [1,2,3]
        // merged with src [9] gives [9,2,3], and merged with src [SENTINEL,5] gives [1,5,3].
        for (int i = dst.size(); i < src.size(); i++) {
            dst.add(null);
        }

        for (int i = 0; i < src.size(); i++) {
            Object srcValue = src.get(i);
            if (srcValue instanceof List) {
                if (!(dst.get(i) instanceof List)) {
                    dst.set(i, new ArrayList<Object>());
                }
                mergeLists((List<Object>) srcValue, (List<Object>) dst.get(i));
            } else if (srcValue instanceof Map) {
                if (!(dst.get(i) instanceof Map)) {
                    dst.set(i, new HashMap<String, Object>());
                }
                mergeMaps((Map<String, Object>) srcValue, (Map<String, Object>) dst.get(i));
            } else if (srcValue != SENTINEL) {
                dst.set(i, srcValue);
            }
        }
    }

    private Map<String, Object> singletonMap(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Builds a map from alternating keys and values, so mapOf("a", 1, "b", 2) gives {a=1, b=2}. An
     * odd argument count or a non-String key throws IllegalArgumentException, and a repeated key
     * keeps its last value.
     */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("expected even number of key-value pairs");
        }
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < objects.length; i += 2) {
            if (!(objects[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + objects[i]);
            }
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }

    public Object get(String key) {
        // Draining first makes queued updates visible. A missing key yields an empty string, while
        // a key stored with a null value returns null.
        drainIfOutermost();
        synchronized (dataMap) {
            if (dataMap == null || dataMap.isEmpty() || !dataMap.containsKey(key)) {
                Logger.info("can't find [" + key + "] from dataLayer");
                return "";
            }
            return dataMap.get(key);
        }
    }
}
