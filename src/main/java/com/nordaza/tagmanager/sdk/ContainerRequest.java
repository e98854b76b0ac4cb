/*
 * Loads a container on a shared executor: a subclass opens the stream for its kind of source and
 * receives either the parsed Container or a result code. doRequest buffers the whole stream,
 * writes a copy to disk when the source is a URL, and then walks the JSON with a streaming reader
 * through one parse method per object type. Each parse method reads the keys it knows, skips the
 * rest and builds its model object. The cancelled flag is checked before and after parsing, so a
 * cancel during the run keeps onSuccess from being called.
 */
package com.nordaza.tagmanager.sdk;

import android.content.Context;
import android.util.JsonReader;
import android.util.Log;

import com.nordaza.tagmanager.model.Container;
import com.nordaza.tagmanager.model.Function;
import com.nordaza.tagmanager.model.Macro;
import com.nordaza.tagmanager.model.Tag;
import com.nordaza.tagmanager.model.Trigger;
import com.nordaza.tagmanager.util.FileUtils;
import com.nordaza.tagmanager.util.InputStreamCache;
import com.nordaza.tagmanager.util.Logger;
import com.nordaza.tagmanager.util.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

/**
 * 封装容器请求过程
 */
abstract class ContainerRequest<Params> {

    /**
     * volatile so that a cancel() made on another thread is seen by the executor thread without
     * locking; a cancel that arrives after the last check in doRequest does not stop onSuccess.
     */
    private volatile boolean cancelled = false;

    /**
     * Used only to find this container's file in the app's files directory, both for the disk copy
     * and for the delete on failure.
     */
    private final Context context;

    /**
     * Runs every request made through execute; this class never shuts it down.
     */
    private final ExecutorService executor;

    /**
     * Names the disk file; it is the id given here, not the containerId read from the JSON.
     */
    private final String containerId;

    protected ContainerRequest(Context context, String containerId, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
        this.containerId = containerId;
        cancelled = false;
    }

    /**
     * 执行加载任务
     *
     * @param params param
     */
    final void execute(final Params params) {
        // Clearing the flag here means a cancel() issued before execute() has no effect. Only a
        // cancel during the run stops delivery.
        cancelled = false;
        // The executor decides when the request runs; if it does not accept the task, execute
        // throws RejectedExecutionException to the caller.
        executor.execute(new Runnable() {
            public void run() {
                // The request runs on the executor's thread, so onSuccess and onFailure are also
                // called there, not on the thread that called execute().
                doRequest(params);
            }
        });
    }

    private void doRequest(Params params) {
        // A null params throws NullPointerException here, on the executor thread, before
        // openStream is called, and no callback is made.
        Logger.info("doRequest:" + params.toString());

        // Called on the executor thread, so a subclass may block here on network or disk I/O.
        InputStream inputStream = openStream(params);
        //如果为null，终止此次请求
        if (inputStream == null) {
            // A null stream ends the request silently: neither onSuccess nor onFailure is called.
            // If callers wait for a callback, openStream has to report its own failure.
            return;
        }
        // The response body is read twice, once for the disk copy and once for parsing. It is
        // wrapped in InputStreamCache so each reader gets its own newStream().
        InputStreamCache inputStreamCache = new InputStreamCache(inputStream);
        // Only network loads are written to disk, and the write happens before parsing. An
        // IOException here is only logged, and parsing continues from the cached bytes.
        if (params instanceof URL) {
            //网络请求的容器，持久化容器数据到磁盘
            File containerFile = FileUtils.getResourceFile(context, containerId);
            try {
                if (!containerFile.exists()) {
                    containerFile.createNewFile();
                    Logger.info("file not exit,create new file:" + containerFile.getAbsolutePath());
                }
                // newStream starts at the first buffered byte, so writing this copy does not use
                // up the bytes that parsing reads next.
                StreamUtils.copyToFile(inputStreamCache.newStream(), containerFile);
                Logger.info("request net container is success and save file to: " + containerFile.getAbsolutePath());
            } catch (IOException e) {
                Logger.error("save new net container to disk IOException" + e);
            }
        }

        JsonReader jsonReader = null;
        try {

            //解析容器
            if (!cancelled) {
                // Skipped when the request was cancelled during the download or the disk write; a
                // file already written stays on disk.
                InputStream containerInputStream = inputStreamCache.newStream();
                jsonReader = createJsonReader(containerInputStream);
                // Lenient mode accepts input that strict JsonReader rejects, such as unquoted
                // names or comments.
                jsonReader.setLenient(true);
                // The top level must be a JSON object: anything else makes beginObject throw,
                // which goes to the catch below. Data after the closing brace is never read.
                Container container = parseContainer(jsonReader);

                //如果没有取消此次操作，回调解析结果
                if (!cancelled) {
                    // onSuccess runs inside the try, so an exception thrown by the subclass here
                    // reaches the catch below, which deletes the stored file and then calls
                    // onFailure as well.
                    onSuccess(container);
                    containerInputStream.close();
                    // The finally block still runs after this return, so the original stream is
                    // closed too.
                    return;
                }
                Logger.error("ContainerRequest is cancel , don't postResponse");
            }
            Logger.error("ContainerRequest is cancel , don't postResponse");
        } catch (Exception e) {
            //出现解析错误，删除已缓存的容器并发送错误码
            String stackTraceString = Log.getStackTraceString(e);
            Logger.error("convert Container json to object Exception " + stackTraceString);
            // Any exception while reading or parsing deletes the stored container file for this
            // containerId, whatever the source was, so a payload that cannot be parsed is not
            // loaded from disk later. This includes a non-integer value hitting nextInt or an
            // unbalanced bracket.
            FileUtils.deleteResourceFile(context, containerId);
            // PARSE_JSON_ERROR is the only code this class passes to onFailure.
            onFailure(ResultCode.PARSE_JSON_ERROR);
        } finally {
            // Closing the reader also closes the stream from newStream(), which the success path
            // closes itself. The original stream is closed here on every path.
            closeQuietly(jsonReader, inputStream);
        }
    }

    /**
     * Each close has its own try, so a failure closing the reader does not leave the source stream
     * open. Either argument may be null.
     */
    private void closeQuietly(JsonReader jsonReader, InputStream inputStream) {
        // Closed first because it wraps the buffered stream, not the source.
        try {
            if (jsonReader != null) {
                jsonReader.close();
            }

        } catch (IOException e) {
            Logger.verbose("ContainerRequest jsonReader close IOException");
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }

        } catch (IOException e) {
            Logger.verbose("ContainerRequest inputStream close IOException");
        }
    }

    /**
     * 取消当前请求
     */
    final void cancel() {
        // Only sets the flag: it does not interrupt openStream or the executor thread, and a
        // request that has not started yet is reset by execute.
        cancelled = true;
    }

    /**
     * 请求是否被取消
     *
     * @return 是否已取消请求
     */
    final boolean isCancelled() {
        return cancelled;
    }

    /**
     * 加载容器成功回调方法
     *
     * @param container 容器数据
     */
    abstract void onSuccess(Container container);

    /**
     * 加载容器异常时通知外部
     *
     * @param errorCode 错误码
     */
    abstract void onFailure(ResultCode errorCode);

    /**
     * 打开请求
     *
     * @param params 参数
     * @return 输入流
     */
    abstract InputStream openStream(Params params);

    /**
     * 创建JsonReader
     *
     * @param inputStream 输入流
     * @return JsonReader
     */
    private JsonReader createJsonReader(InputStream inputStream) {
        // This returns null only if UTF-8 were unsupported. A null reader would then throw at
        // setLenient and end in the failure path.
        JsonReader reader = null;
        try {
            // A byte sequence that is not valid UTF-8 is decoded with replacement characters
            // rather than failing here.
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.error("convertInputStreamToJsonReader error " + e.toString());
        }
        return reader;
    }


    /**
     * 创建一个{@link Container}对象，根据json结构解析
     */
    private Container parseContainer(JsonReader reader) throws IOException {

        // Missing keys keep the defaults below: -1 for numbers, "" for strings, and null for tags,
        // macros and triggers. A key present with an empty array or object gives an empty
        // collection instead. Unknown keys are skipped, and a repeated key keeps its last value.
        Container container = new Container();
        int projectId = -1;
        String containerId = "";
        String owner = "";
        String projectName = "";
        String containerType = "";
        int versionId = -1;
        String versionName = "";
        ArrayList<Tag> tags = null;
        HashMap<String, Macro> macroMap = null;
        HashMap<String, Trigger> triggerMap = null;
        // Throws when the stream is empty or does not start with an object, which ends the request
        // through the failure path.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "owner":
                    owner = reader.nextString();
                    break;
                case "projectId":
                    // JsonReader.nextInt also accepts a quoted number such as "12", and throws
                    // NumberFormatException for a value like 1.5 that is not an exact int.
                    projectId = reader.nextInt();
                    break;
                case "projectName":
                    projectName = reader.nextString();
                    break;
                case "containerId":
                    containerId = reader.nextString();
                    break;
                case "containerType":
                    containerType = reader.nextString();
                    break;
                case "versionId":
                    versionId = reader.nextInt();
                    break;
                case "versionName":
                    versionName = reader.nextString();
                    break;
                case "tags":
                    // The nested parse methods consume the whole value, array or object, so the
                    // loop resumes at the next top-level key.
                    tags = parseTags(reader);
                    break;
                case "macroMap":
                    macroMap = parseMacroMap(reader);
                    break;
                case "triggerMap":
                    triggerMap = parseTriggerMap(reader);
                    break;
                default:
                    // skipValue consumes a whole nested object or array, so unknown keys with
                    // structured values cannot throw the reader off.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // The setters run once after the loop, so each field holds the last value seen for its key
        // or the default from above.
        container.setProjectId(projectId);
        container.setContainerId(containerId);
        container.setOwner(owner);
        container.setProjectName(projectName);
        container.setContainerType(containerType);
        container.setVersionId(versionId);
        container.setVersionName(versionName);
        container.setTags(tags);
        container.setMacros(macroMap);
        container.setTriggers(triggerMap);
        return container;
    }

    /**
     * Keys are trigger ids; a repeated id replaces the earlier trigger. An empty object gives an
     * empty map, not null.
     */
    private HashMap<String, Trigger> parseTriggerMap(JsonReader reader) throws IOException {
        HashMap<String, Trigger> triggerMap = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            // The member name is the map key; the trigger's own "id" field is read separately and
            // may differ from it.
            String triggerId = reader.nextName();
            triggerMap.put(triggerId, parseTrigger(reader));
        }
        reader.endObject();
        return triggerMap;
    }

    private Trigger parseTrigger(JsonReader reader) throws IOException {
        // The trigger is created before the loop because each Filter is an inner-class instance
        // bound to this trigger.
        Trigger trigger = new Trigger();
        String id = "";
        String name = "";
        String type = "";
        ArrayList<Trigger.Filter> filters = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case "id":
                    id = reader.nextString();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "type":
                    type = reader.nextString();
                    break;
                case "filters":
                    // The trigger is passed in so each Filter can be made as its inner-class
                    // instance.
                    filters = parseFilters(trigger, reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        trigger.setId(id);
        trigger.setName(name);
        trigger.setType(type);
        trigger.setFilters(filters);
        return trigger;
    }

    private ArrayList<Trigger.Filter> parseFilters(Trigger trigger, JsonReader reader) throws IOException {
        // An empty array gives an empty list rather than null.
        ArrayList<Trigger.Filter> filters = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            filters.add(parseFilter(trigger, reader));
        }
        reader.endArray();
        return filters;
    }

    /**
     * The Filter is built only after its object is fully read, so a parse error leaves no
     * half-filled filter behind.
     */
    private Trigger.Filter parseFilter(Trigger trigger, JsonReader reader) throws IOException {
        String condition = "";
        String macroName = "";
        String value = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case "condition":
                    // nextString also accepts a JSON number and returns its text, so "value": 5
                    // gives "5"; a nested object or array here throws.
                    condition = reader.nextString();
                    break;
                case "macroName":
                    macroName = reader.nextString();
                    break;
                case "value":
                    value = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Ties the filter to the trigger passed in, which is the one its filters list is set on.
        Trigger.Filter filter = trigger.new Filter();
        filter.setCondition(condition);
        filter.setMacroName(macroName);
        filter.setValue(value);
        return filter;
    }

    /**
     * Keys are macro ids; a repeated id replaces the earlier macro. An empty object gives an empty
     * map, not null.
     */
    private HashMap<String, Macro> parseMacroMap(JsonReader reader) throws IOException {
        HashMap<String, Macro> macroMap = new HashMap<>();

        reader.beginObject();
        while (reader.hasNext()) {
            // The member name is the map key and is not stored in the Macro; the macro's "name"
            // field is read separately.
            String macroId = reader.nextName();
            macroMap.put(macroId, parseMacro(reader));
        }
        reader.endObject();
        return macroMap;
    }

    private Macro parseMacro(JsonReader reader) throws IOException {
        String type = "";
        String defaultValue = "";
        String name = "";
        // Stays null when the macro has no funcCall key, and the Macro is given that null.
        Function function = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case "type":
                    type = reader.nextString();
                    break;
                case "defaultValue":
                    defaultValue = reader.nextString();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "funcCall":
                    function = parseFunctionCall(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        Macro macro = new Macro();
        macro.setType(type);
        macro.setDefaultValue(defaultValue);
        macro.setName(name);
        macro.setFunction(function);
        return macro;
    }

    private ArrayList<Tag> parseTags(JsonReader reader) throws IOException {
        ArrayList<Tag> tags = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Tags keep the order of the JSON array.
            tags.add(parseTag(reader));
        }
        reader.endArray();
        return tags;
    }

    private Tag parseTag(JsonReader reader) throws IOException {
        // Created first but filled only after the loop, so all its setters run with the final
        // values.
        Tag tag = new Tag();
        // Absent fields default to id -1, liveOnly false and null trigger id sets; an empty id
        // array gives an empty set.
        int id = -1;
        String name = "";
        String type = "";
        boolean liveOnly = false;
        HashSet<Integer> firingTriggerIds = null;
        HashSet<Integer> blockingTriggerIds = null;
        Function function = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case "id":
                    id = reader.nextInt();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "type":
                    type = reader.nextString();
                    break;
                case "liveOnly":
                    // Needs a JSON true or false; a quoted "true" is a string and makes
                    // nextBoolean throw, which fails the whole load.
                    liveOnly = reader.nextBoolean();
                    break;
                case "funcCall":
                    function = parseFunctionCall(reader);
                    break;
                case "firingTriggerIds":
                    firingTriggerIds = parseIdSet(reader);
                    break;
                case "blockingTriggerIds":
                    blockingTriggerIds = parseIdSet(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        tag.setId(id);
        tag.setName(name);
        tag.setType(type);
        tag.setLiveOnly(liveOnly);
        tag.setFiringTriggerIds(firingTriggerIds);
        tag.setBlockingTriggerIds(blockingTriggerIds);
        tag.setFunction(function);
        return tag;
    }


    /**
     * Duplicate ids collapse in the set. A non-integer element makes nextInt throw, which fails
     * the whole load.
     */
    private HashSet<Integer> parseIdSet(JsonReader reader) throws IOException {
        HashSet<Integer> ids = new HashSet<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // A quoted number such as "7" is accepted and stored as 7; an element like 2.5 throws.
            ids.add(reader.nextInt());
        }
        reader.endArray();
        return ids;
    }

    private Function parseFunctionCall(JsonReader reader) throws IOException {
        String name = "";
        ArrayList<Function.Parameter> parameters = null;
        // The function is created before the loop because each Parameter is an inner-class
        // instance bound to this function.
        Function function = new Function();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case "name":
                    name = reader.nextString();
                    break;
                case "parameters":
                    // The function is passed in so each Parameter can be made as its inner-class
                    // instance.
                    parameters = parseParameters(function, reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        function.setName(name);
        // Parameters are set only when the key was present, so an absent list leaves whatever
        // Function starts with.
        if (parameters != null) {
            function.setParameters(parameters);
        }
        return function;
    }

    private ArrayList<Function.Parameter> parseParameters(Function function, JsonReader reader) throws IOException {
        ArrayList<Function.Parameter> parameters = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            parameters.add(parseParameter(function, reader));
        }
        reader.endArray();
        return parameters;
    }

    private Function.Parameter parseParameter(Function function, JsonReader reader) throws IOException {

        // Unlike parseFilter, the parameter is made first and filled as keys arrive, so a missing
        // key or value leaves that field null rather than "".
        Function.Parameter parameter = function.new Parameter();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (key) {
                case "key":
                    parameter.setKey(reader.nextString());
                    break;
                case "value":
                    parameter.setValue(reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return parameter;
    }
}
