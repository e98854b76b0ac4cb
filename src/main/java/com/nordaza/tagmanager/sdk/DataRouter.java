/*
 * Routes each posted event map to the tags of the loaded container model. When a map holds an
 * "event" key, a single worker thread walks the tag list: a tag is skipped when any blocking
 * trigger matches, and runs when any firing trigger matches. It then reports the count to the
 * listener. A trigger matches when all of its filters hold, and each filter tests the Container's
 * current string for a macro name against an operator and operand. Tags, triggers and macros come
 * from DataCenter at construction, refreshContainer can replace them, and release clears the
 * stored event map and listener that each route call overwrites.
 */
package com.nordaza.tagmanager.sdk;

import android.content.Context;

import com.nordaza.tagmanager.model.Macro;
import com.nordaza.tagmanager.model.Tag;
import com.nordaza.tagmanager.model.Trigger;
import com.nordaza.tagmanager.util.Comparisons;
import com.nordaza.tagmanager.util.Counter;
import com.nordaza.tagmanager.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * 数据路由器
 */
public class DataRouter implements TGDataLayer.EventRouter {

    private final Context context;
    /**
     * Supplies the runtime string for each macro name and the FunctionCaller that runs function
     * tags; when it is null, every filter fails and function tags report onFailure.
     */
    private final Container container;
    private final TGDataLayer dataLayer;
    /**
     * One worker thread, so runs queued by successive events execute one after another in
     * submission order.
     */
    private final ExecutorService executor;

    /**
     * These stay null until a non-null model is loaded; triggers are keyed by the decimal string
     * of their integer id.
     */
    private ArrayList<Tag> tags;
    private Map<String, Trigger> triggers;
    private Map<String, Macro> macros;

    /**
     * Each route call overwrites both, so a run queued earlier reports to whichever listener is
     * current when it finishes.
     */
    private Map<String, Object> eventsMap;
    private EventsExecuteListener listener;

    //正则表达式，判断字符串是否是"{{macro_name}}"格式
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("^\\{\\{.*\\}\\}$");

    /**
     * 创建Router
     */
    public DataRouter(Container container, Context context, TGDataLayer dataLayer) {
        this.context = context.getApplicationContext();
        // The model is read from the DataCenter singleton, not from the container argument.
        com.nordaza.tagmanager.model.Container response = DataCenter.getInstance().getContainer();
        this.container = container;
        this.dataLayer = dataLayer;
        this.executor = Executors.newSingleThreadExecutor();

        // Registers this router as the data layer's EventRouter before the lists are loaded.
        this.dataLayer.setRouter(this);
        loadContainer(response);
    }

    private void loadContainer(com.nordaza.tagmanager.model.Container response) {
        // A null model leaves the previous lists in place, so refreshContainer(null) keeps the old
        // tags.
        if (response == null) {
            Logger.error("DataRouter can't deal null response.");
            return;
        }
        tags = response.getTags();
        triggers = response.getTriggers();
        macros = response.getMacros();
    }


    /**
     * 事件路由
     */
    @Override
    public void route(Map<String, Object> eventsMap, EventsExecuteListener listener) {
        // Null or empty maps are dropped before any field changes; a null listener drops the event
        // only after the map has been stored.
        if (eventsMap == null || eventsMap.isEmpty()) {
            Logger.info("post eventsMap is null or empty");
            return;
        }
        this.eventsMap = eventsMap;
        if (listener == null) {
            Logger.info("EventsExecuteListener is null");
            return;
        }
        this.listener = listener;
        // Only the presence of the "event" key is checked; its value is not read here.
        if (this.eventsMap.containsKey("event")) {
            executeAsync();
        } else {
            Logger.info("not match event, don't execute");
        }
    }

    private void executeAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int executedCount = executeTags();
                // The listener is read once, after the tags run, because release may clear it on
                // another thread.
                EventsExecuteListener listener = DataRouter.this.listener;
                if (listener != null) {
                    listener.onExecuted(executedCount);
                }
            }
        });
    }

    /**
     * Counts the tags that fired. Example: three tags, one blocked and one fired, gives 1.
     */
    private int executeTags() {
        // A fresh counter per run, so counts never carry over between events.
        Counter counter = new Counter();
        counter.reset();
        // With no tags the listener gets onFailure here and then still receives onExecuted from
        // the worker's run.
        if (tags == null) {
            Logger.info("Container Tags is null, no code need execute");
            EventsExecuteListener listener = this.listener;
            if (listener != null) {
                listener.onFailure(ResultCode.EXECUTE_ERROR.setMessage("Container Tags is null"));
            }
            return counter.getCount();
        }
        for (Tag tag : tags) {
            if (tag == null) {
                continue;
            }
            // Blocking is tested first, so a tag whose blocking and firing triggers both match
            // never runs.
            if (matchesBlockingTriggers(tag.getBlockingTriggerIds())) {
                Logger.info("Tag [" + tag.getName() + "] match blockingTrigger");
                continue;
            }
            if (matchesFiringTriggers(tag.getFiringTriggerIds())) {
                Logger.info("Tag [" + tag.getName() + "] match firingTrigger");
                // The tag is counted once executeTag returns, even if it was an unknown type or
                // its call reported onFailure, so the count is of matching tags.
                executeTag(tag);
                counter.increment();
            }
        }
        return counter.getCount();
    }

    /**
     * Any one matching trigger is enough; null ids and ids with no trigger in the map are skipped.
     */
    private boolean matchesBlockingTriggers(Set<Integer> blockingTriggerIds) {
        if (null == blockingTriggerIds) {
            return false;
        }
        for (Integer key : blockingTriggerIds) {
            if (key == null) {
                continue;
            }
            // Trigger map keys are strings, so id 7 is looked up as "7".
            String str = String.valueOf(key);
            Trigger triggerInfo = this.triggers.get(str);
            if (null != triggerInfo && matchesAllFilters(triggerInfo.getFilters())) {
                Logger.info("blockingTrigger is match:" + str);
                return true;
            }
        }
        return false;
    }

    /**
     * A null list fails, but an empty list, or one holding only nulls, passes because the loop
     * finds nothing to reject.
     */
    private boolean matchesAllFilters(List<Trigger.Filter> triggerFilters) {
        if (null == triggerFilters) {
            Logger.info("no triggerFilters found");
            return false;
        }
        for (Trigger.Filter filter : triggerFilters) {
            if (null == filter) {
                continue;
            }
            if (!matchesFilter(filter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as for blocking triggers: the first id whose trigger has all filters passing
     * returns true.
     */
    private boolean matchesFiringTriggers(final Set<Integer> firingTriggerIds) {
        if (firingTriggerIds == null) {
            return false;
        }
        for (Integer firingTriggerId : firingTriggerIds) {
            if (null == firingTriggerId) {
                continue;
            }
            String str = String.valueOf(firingTriggerId);
            Trigger triggerInfo = triggers.get(str);
            if (null != triggerInfo && matchesAllFilters(triggerInfo.getFilters())) {
                Logger.info("FiringTrigger is match :" + str);
                return true;
            }
        }
        return false;
    }

    private boolean matchesFilter(Trigger.Filter filter) {
        // The filter's macro name must name a known macro, and the container's string for it is
        // compared.
        Macro m = findMacro(filter.getMacroName());
        if (m == null) {
            Logger.info("findVariableInfoByMacroName is null");
            return false;
        }
        if (container != null) {
            // The value tested is the container's current string, never anything in the posted
            // event map.
            String val = container.getString(filter.getMacroName());
            return matchesCondition(val, filter);
        } else {
            Logger.debug("container is null");
            return false;
        }
    }

    /**
     * The operator name comes from getCondition and the operand from getValue. Unknown
     * operator names never match.
     */
    private boolean matchesCondition(String val, Trigger.Filter filter) {
        // A null runtime value or operand fails every operator, the negated ones included, so
        // NOT_EQUAL with a null value gives false.
        if (filter == null || val == null || filter.getValue() == null) {
            Logger.error("judgeMacroValueCondition error");
            return false;
        }
        // getCondition must not return null, since switching on a null String throws
        // NullPointerException.
        switch (filter.getCondition()) {
            case "EQUALS":
                return val.equals(filter.getValue());
            case "CONTAINS":
                return val.contains(filter.getValue());
            case "STARTS_WITH":
                return val.startsWith(filter.getValue());
            case "ENDS_WITH":
                return val.endsWith(filter.getValue());
            case "NOT_EQUAL":
                return !val.equals(filter.getValue());
            case "NOT_CONTAIN":
                return !val.contains(filter.getValue());
            case "NOT_START_WIDTH":
                return !val.startsWith(filter.getValue());
            case "NOT_END_WITH":
                return !val.endsWith(filter.getValue());
            case "REGEXP":
                return Comparisons.matchesRegex(val, filter.getValue());
            case "NOT_REGEXP":
                return !Comparisons.matchesRegex(val, filter.getValue());
            case "REGEXP_IGNORE_CASE":
                return Comparisons.matchesRegexIgnoreCase(val, filter.getValue());
            case "NOT_REGEXP_IGNORE_CASE":
                return !Comparisons.matchesRegexIgnoreCase(val, filter.getValue());
            case "LESS":
                return Comparisons.isLessThan(val, filter.getValue());
            case "GREATER":
                return Comparisons.isGreaterThan(val, filter.getValue());
            // The two inclusive operators are the negations of the strict comparisons, so
            // GREATER_OR_EQUAL holds whenever isLessThan is false.
            case "GREATER_OR_EQUAL":
                return !Comparisons.isLessThan(val, filter.getValue());
            case "LESS_OR_EQUAL":
                return !Comparisons.isGreaterThan(val, filter.getValue());
            default:
                Logger.error("not exist condition type : " + filter.getCondition());
                return false;
        }
    }

    private Macro findMacro(String name) {
        // A name that is present but mapped to null returns null, which matchesFilter treats the
        // same as an unknown name.
        if (!macros.containsKey(name)) {
            Logger.info("Macros not contains key = " + name);
            return null;
        }
        return macros.get(name);
    }

    private void executeTag(Tag tag) {
        // Only FUNC_CALL tags call anything; other types are logged and skipped.
        switch (tag.getType()) {
            case "FUNC_CALL":
                //调用方法标签
                String name = tag.getFunction().getName();
                Logger.info("executeTag funcName: " + name);
                // A name such as "{{fn}}" is swapped for the container's string only if the macros
                // map has that exact key, braces included; otherwise the literal name is passed
                // on.
                if (isPlaceholder(name) && macros.containsKey(name) && container != null) {
                    name = container.getString(name);
                }
                callFunctionTag(name, tag);
                break;
            default:
                Logger.error("can't match tag type");
                break;
        }
    }

    /**
     * 宏名称是否是占位符 "{{}}"
     */
    private boolean isPlaceholder(String name) {
        // The whole name must start with "{{" and end with "}}", so "{{}}" matches but "{{a}}b"
        // does not.
        return PLACEHOLDER_PATTERN.matcher(name).matches();
    }

    /**
     * 调用方法标签
     */
    private void callFunctionTag(String functionName, Tag tag) {
        if (container != null) {
            // Parameters are taken from DataCenter for this tag, and the function's return value
            // is discarded.
            FunctionCaller router = container.getRouter();
            if (router != null) {
                router.runFunctionTag(functionName, DataCenter.getInstance().getTagParameters(tag));
                return;
            }
        }
        // Reached when either the container or its FunctionCaller is null.
        Logger.error("callFuncTagCallback container is null");
        EventsExecuteListener listener = this.listener;
        if (listener != null) {
            listener.onFailure(ResultCode.EXECUTE_ERROR.setMessage("container is null"));
        }
    }

    /**
     * 监听因事件post而匹配到的代码是否加载和执行
     */
    interface EventsExecuteListener {
        /**
         * Called on the router's worker thread with the count from executeTags.
         */
        void onExecuted(int numExecuted);

        /**
         * Can come several times in one run, once for each function tag that cannot be called, and
         * always before that run's onExecuted.
         */
        void onFailure(ResultCode resultCode);
    }

    /**
     * 事件加载，并释放当前资源
     */
    public void release() {
        Logger.info("fire events and release");
        this.dataLayer.release();
        if (this.eventsMap != null) {
            // The map is cleared in place, and it is the same object the caller passed to route,
            // so the caller sees it emptied.
            eventsMap.clear();
            eventsMap = null;
        }
        if (this.listener != null) {
            // A run still queued then finds no listener and skips onExecuted.
            listener = null;
        }
        if (this.container != null) {
            listener = null;
        }
    }

    /**
     * 刷新container内容
     */
    public void refreshContainer(com.nordaza.tagmanager.model.Container response) {
        // Affects runs that read the fields afterwards; a null model keeps the current lists.
        loadContainer(response);
    }
}
