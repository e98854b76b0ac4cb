/*
 * Loads the container for one id from its disk file through the ContainerRequest base, and falls
 * back to a raw resource. loadFromDisk hands the disk file to the base's execute, and openStream
 * turns the file into a stream. When the file is missing, LOAD_DISK_ERROR is reported and the raw
 * default stream is returned instead, with loadingDefault set. Outcomes reach the
 * ContainerCallback through onSuccess and onFailure, and a PARSE_JSON_ERROR while loadingDefault
 * is false starts loadFromDisk again.
 */
package com.nordaza.tagmanager.sdk;

import android.content.Context;
import android.content.res.Resources;

import com.nordaza.tagmanager.model.Container;
import com.nordaza.tagmanager.util.FileUtils;
import com.nordaza.tagmanager.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 从本地硬盘中获取容器
 */

public class DiskContainerLoader extends ContainerRequest<File> {

    private final String containerId;
    private final Context context;
    /**
     * May be null; outcomes are then only logged.
     */
    private ContainerCallback callback;
    private final int defaultResId;
    // true while the raw default, not the disk copy, is the source being loaded
    private boolean loadingDefault;

    /**
     * 创建一个从disk 加载Container的加载器
     */
    public DiskContainerLoader(Context context, String containerId, int defaultResId) {
        // Each loader built this way gets its own single-thread executor.
        this(context, containerId, defaultResId, Executors.newSingleThreadExecutor());
    }

    /**
     * 创建一个从disk 加载Container的加载器
     */
    public DiskContainerLoader(Context context, String containerId, int defaultResId, ExecutorService executor) {
        super(context, containerId, executor);
        this.defaultResId = defaultResId;
        this.containerId = containerId;
        this.context = context;
    }

    /**
     * 从Disk中获取容器
     */
    public void loadFromDisk() {
        // Cleared on each disk attempt; only loadDefaultContainer sets it.
        loadingDefault = false;
        super.execute(getDiskFile());
    }

    /**
     * 读取disk磁盘文件
     */
    InputStream readDiskFile(File file) {
        Logger.verbose("Attempting to load resource from disk");
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // The callback gets onFailed with LOAD_DISK_ERROR even though a default stream is
            // returned next.
            onFailure(ResultCode.LOAD_DISK_ERROR);
            Logger.info("Failed to find the resource in the disk");
            return loadDefaultContainer();
        }
    }

    @Override
    void onSuccess(Container response) {
        if (callback != null) {
            Logger.info("container response callback from disk ");
            callback.onLoaded(response);
        } else {
            Logger.info("ContainerRequestListener is destroy");
        }
    }

    @Override
    void onFailure(ResultCode resultCode) {
        if (callback != null) {
            callback.onFailed(resultCode);
        } else {
            Logger.info("ContainerRequestListener is destroy");
        }
        // Codes are compared rather than instances. A disk copy that does not parse has been
        // deleted, so loading again falls back to the default; a default that does not parse is
        // not loaded again.
        if (resultCode.getCode() == ResultCode.PARSE_JSON_ERROR.getCode() && !loadingDefault) {
            Logger.error("disk container parse json error, load default container");
            loadFromDisk();
        }
    }

    private File getDiskFile() {
        return FileUtils.getResourceFile(context, containerId);
    }

    /**
     * 使用raw目录中的默认容器
     */
    private InputStream loadDefaultContainer() {
        Logger.info("Load the default container in the raw");
        // Set before the null and resource checks, so a default that fails to open still counts as
        // the default for the retry rule.
        loadingDefault = true;
        if (context == null) {
            Logger.error("getDefaultContainer context is null");
            return null;
        }
        try {
            return context.getResources().openRawResource(defaultResId);
        } catch (Resources.NotFoundException e) {
            Logger.error("Failed to find the TGMContainer resource in the raw folder");
            // A missing raw resource reports LOAD_DEFAULT_ERROR and yields null, which
            // readDiskFile then returns.
            onFailure(ResultCode.LOAD_DEFAULT_ERROR);
        }
        return null;
    }

    /**
     * 设置下载完成的回调函数
     */
    public void setCallback(ContainerCallback callback) {
        this.callback = callback;
    }

    @Override
    InputStream openStream(File source) {
        return readDiskFile(source);
    }
}
