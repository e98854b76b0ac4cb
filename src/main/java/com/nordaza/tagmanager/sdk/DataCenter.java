/*
 * Keeps one shared copy of the loaded container and its macro map, and turns macro ids into string
 * values for tags. getString checks that a function caller has been set and a container loaded,
 * then looks up the macro's type. It takes the value from device or container data for built-in
 * constant types, from the function caller for FUNC_CALL macros, or from the TagManager data layer
 * otherwise. It falls back to the macro's default value and then to fixed container fields.
 * initData must run before lookups, updateData replaces both the container and the macros, and
 * reset clears them; toParameterMap uses getString to expand parameters written as whole "{{...}}"
 * templates.
 */
package com.nordaza.tagmanager.sdk;

import android.text.TextUtils;

import com.nordaza.tagmanager.constants.BuiltInConstants;
import com.nordaza.tagmanager.model.Container;
import com.nordaza.tagmanager.model.Function;
import com.nordaza.tagmanager.model.Macro;
import com.nordaza.tagmanager.model.Tag;
import com.nordaza.tagmanager.util.DeviceInfo;
import com.nordaza.tagmanager.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DataCenter {


    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance; the lock object is the TagManager class, not DataCenter.
     */
    private volatile static DataCenter instance;

    private Container container;

    /**
     * Macro map keyed by macro id, taken by reference from the container in loadMacros; reset
     * clears it in place rather than dropping it.
     */
    private Map<String, Macro> macros;

    private FunctionCaller functionExecutor;

    /**
     * Matches only strings that begin with "{{" and end with "}}"; with default flags the dot does
     * not cross line breaks.
     */
    private static final Pattern TEMPLATE_PATTERN = Pattern.compile("^\\{\\{.*\\}\\}$");


    private DataCenter() {
    }

    /**
     * 获取DataCenter实例
     *
     * @return DataCenter
     */
    public static DataCenter getInstance() {
        if (instance == null) {
            synchronized (TagManager.class) {
                if (instance == null) {
                    instance = new DataCenter();
                }
            }
        }
        return instance;
    }

    /**
     * 函数执行器
     *
     * @param functionExecutor 函数执行器
     */
    public void setFunctionExecutor(FunctionCaller functionExecutor) {
        // A null caller is ignored, so any caller set earlier stays in place; until one is set,
        // getString returns "" for every id.
        if (functionExecutor == null) {
            Logger.error("Container is release, functionExecutor is null");
            return;
        }
        this.functionExecutor = functionExecutor;
    }

    /**
     * 初始化DataCenter，将容器数据缓存其中，并加载宏定义数据
     *
     * @param container 容器
     */
    public void initData(Container container) {
        // Only the first container is accepted; later ones must go through updateData. After reset
        // the container is null again, so initData works once more.
        if (this.container != null) {
            Logger.info("DataCenter initData is already, don't repeat this behavior.");
            return;
        }
        if (container == null) {
            Logger.error("DataCenter initData error, cause by null response.");
            return;
        }
        this.container = container;
        loadMacros(container);
    }

    /**
     * Unlike initData there is no null check, so a null container throws NullPointerException in
     * loadMacros.
     */
    public void updateData(Container updateContainer) {
        this.container = updateContainer;
        loadMacros(updateContainer);
    }

    private void loadMacros(Container container) {
        this.macros = container.getMacros();
    }

    /**
     * 根据宏id获取宏值
     *
     * @param macroId 宏id
     * @return String
     */
    public String getString(String macroId) {
        if (functionExecutor == null) {
            Logger.debug("functionExecutor is null");
            return "";
        }
        if (this.container == null) {
            Logger.error("DataCenter not init，please load container before");
            return "";
        }
        // An unknown id, or a macro with a null or empty type, ends here with "".
        String macroType = getMacroType(macroId);
        if (TextUtils.isEmpty(macroType)) {
            Logger.debug("Container getString(" + macroId + "+) don't know macro type.");
            return "";
        }
        String resolveValue;
        if (isBuildInConst(macroType)) {
            //此宏是自带类型，直接取平台值
            resolveValue = getBuildInConstValue(macroType);
        } else {
            //其他宏通过函数调用或DataLayer取值
            resolveValue = resolveFunctionValue(macroType, macroId);
        }
        // A null result is looked up as a container field by macro id. For example, a data-layer
        // macro with id "owner", no data-layer value and no default returns container.getOwner();
        // any id outside the switch gives "".
        if (resolveValue == null) {
            return getContainerInfo(macroId);
        } else {
            return resolveValue;
        }
    }

    private String getContainerInfo(String macroId) {
        String result;
        switch (macroId) {
            case "owner":
                result = this.container.getOwner();
                break;
            case "projectId":
                result = String.valueOf(this.container.getProjectId());
                break;
            case "projectName":
                result = this.container.getProjectName();
                break;
            case "containerId":
                result = this.container.getContainerId();
                break;
            case "containerType":
                result = this.container.getContainerType();
                break;
            case "versionId":
                result = String.valueOf(this.container.getVersionId());
                break;
            case "versionName":
                result = this.container.getVersionName();
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    private String resolveFunctionValue(String macroType, String macroId) {
        // The name is non-null only for FUNC_CALL macros with a function, where it is the function
        // name, and for CUSTOM_EVENT, where it is "event". So the data-layer branch below is
        // reached only for CUSTOM_EVENT and always reads the key "event".
        String name = this.findBuildInVariableMacroValue(macroId);
        if (name == null) {
            Logger.error("findBuildInVariableMacroValue return null");
            return "";
        }
        switch (macroType) {
            case "FUNC_CALL":
                // A null result from the caller becomes "" rather than null, so FUNC_CALL macros
                // never reach the container-info fallback in getString.
                Object callRet = functionExecutor.resolveMacro(macroId, name);
                if (callRet != null) {
                    return String.valueOf(callRet);
                } else {
                    return "";
                }
            default:
                Object value = TagManager.getInstance(SdkConfig.getContext()).getTGDataLayer().get(name);
                if (value != null) {
                    return String.valueOf(value);
                } else {
                    return getDefaultValue(macroId);
                }
        }
    }

    /**
     * 获取宏默认值
     *
     * @param macroId 宏id
     * @return String
     */
    private String getDefaultValue(String macroId) {
        // Returns null when the macro is missing or has no default, which getString then turns
        // into a container-info lookup.
        if (this.macros != null && this.macros.containsKey(macroId) && this.macros.get(macroId) != null) {
            return this.macros.get(macroId).getDefaultValue();
        }
        return null;
    }

    private boolean isBuildInConst(String macroType) {
        if (BuiltInConstants.BuiltInConstType.isBuildInConstType(macroType)) {
            return true;
        }
        return false;
    }


    /**
     * Matches on each macro's name rather than its map key and returns the type of the first match
     * in the map's iteration order, or null.
     */
    private String findTypeByMacroId(String macroId) {
        if (this.macros != null) {
            for (Macro macro : this.macros.values()) {
                if (macro != null) {
                    if (macroId.equals(macro.getName())) {
                        return macro.getType();
                    }
                }
            }
        }
        return null;
    }

    public String findBuildInVariableMacroValue(String macroId) {
        if (this.macros != null && this.macros.containsKey(macroId) && this.macros.get(macroId) != null) {
            Macro macro = this.macros.get(macroId);
            String macroType = macro.getType();
            // A macro with a null type would throw NullPointerException in this switch; getString
            // rejects empty types before it gets here.
            switch (macroType) {

                case "FUNC_CALL":
                    return macro.getFunction() == null ? null : macro.getFunction().getName();
                case "CUSTOM_EVENT":
                    return "event";
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * 获取宏类型
     *
     * @param macroId 宏id
     * @return String
     */
    public String getMacroType(String macroId) {
        if (this.macros != null && this.macros.containsKey(macroId) && this.macros.get(macroId) != null) {
            return this.macros.get(macroId).getType();
        }
        return null;
    }

    /**
     * 获取自带宏的平台值
     *
     * @param macroType 宏类型
     * @return String
     */
    private String getBuildInConstValue(String macroType) {
        // The container is non-null here because getString checks it before choosing this branch.
        switch (macroType) {
            case "APP_ID":
                return DeviceInfo.getAppId(SdkConfig.getContext());
            case "APP_NAME":
                return DeviceInfo.getAppName(SdkConfig.getContext());
            case "APP_VERSION":
                return String.valueOf(DeviceInfo.getAppVersion(SdkConfig.getContext()));
            case "CONTAINER_ID":
                return this.container.getContainerId();
            case "DEVICE_NAME":
                return DeviceInfo.getDeviceName();
            case "DEVICE_PLATFORM":
                return DeviceInfo.getDevicePlatform();
            case "VERSION_ID":
                return String.valueOf(this.container.getVersionId());
            case "SDK_VERSION":
                return String.valueOf(DeviceInfo.getSdkVersion());
        }
        // Types without a case return null, which getString turns into a container-info lookup.
        return null;
    }

    /**
     * 获取容器
     *
     * @return Container
     */
    public Container getContainer() {
        if (container == null) {
            Logger.error("DataCenter is not prepared");
            return null;
        } else {
            return container;
        }
    }

    /**
     * 清空容器数据
     */
    public void reset() {
        // After this call initData accepts a new container, and lookups return "" until it does.
        if (container != null) {
            container = null;
        }
        if (macros != null) {
            macros.clear();
        }
    }

    public boolean isBuildInConstMacro(String macroId) {
        String macroType = getMacroType(macroId);
        return isBuildInConst(macroType);
    }

    /**
     * 根据标签获取函数标签参数的map
     *
     * @param tag 标签
     * @return map
     */
    public Map<String, Object> getTagParameters(Tag tag) {
        // A missing tag, function or parameter list gives a new, empty mutable map rather than
        // null.
        if (tag != null) {
            Function f = tag.getFunction();
            if (f != null) {
                ArrayList<Function.Parameter> ps = f.getParameters();
                if (ps != null) {
                    return toParameterMap(ps);
                }
            }
        }
        return new HashMap<String, Object>();
    }

    /**
     *  根据宏id获取函数宏参数的map
     *
     * @param macroId 宏id
     * @return map
     */
    public Map<String, Object> getMacroParameters(String macroId) {
        if (macros != null && macros.containsKey(macroId)) {
            Macro macro = macros.get(macroId);
            if (macro != null) {
                Function f = macro.getFunction();
                if (f != null) {
                    ArrayList<Function.Parameter> ps = f.getParameters();
                    if (ps != null) {
                        return toParameterMap(ps);
                    }
                }
            }
        }
        return new HashMap<String, Object>();
    }

    /**
     * The list itself must be non-null; null entries are skipped. Later entries overwrite earlier
     * ones with the same key. Two template keys that both resolve to "" therefore collapse into
     * one entry holding the last value.
     */
    public Map<String, Object> toParameterMap(List<Function.Parameter> ps) {
        Iterator<Function.Parameter> it = ps.iterator();
        Map<String, Object> re = new HashMap<>();
        while (it.hasNext()) {
            Function.Parameter p = it.next();
            if (p != null) {
                String k = p.getKey();
                String v = p.getValue();
                // Template detection covers the whole string: "{{appName}}" matches, but
                // "x{{appName}}" does not. The whole key, braces included, is passed to getString
                // as the macro id. A null key throws here, while a null value is kept as null.
                if (TEMPLATE_PATTERN.matcher(k).matches()) {
                    k = this.getString(k);
                }
                if (v != null) {
                    // A value template whose macro can't be resolved becomes "" in the map, while
                    // any text that is not a full template is kept as written.
                    if (TEMPLATE_PATTERN.matcher(v).matches()) {
                        v = this.getString(v);
                    }
                }

                re.put(k, v);
            }
        }
        return re;
    }

    /**
     * Returns "" instead of null when no container is loaded, so callers can concatenate the
     * result directly.
     */
    public String getContainerVersionId() {
        if (container == null) {
            return "";
        }
        return String.valueOf(this.container.getVersionId());
    }
}
