package com.nordaza.tagmanager.sdk;

import android.content.Context;

/**
 * SDK 全局配置
 */
public class SdkConfig {

    /**
     * 是否开启调试模式
     */
    public static boolean debug = false;
    protected static String baseUrl = "https://tags.example/boot/";

    /**
     * When true, NetContainerLoader logs the whole container response.
     */
    public static void setDebug(boolean debug) {
        SdkConfig.debug = debug;
    }

    /**
     * The container service's base URL; a container is fetched from base URL + id + ".json".
     */
    public static void setBaseUrl(String baseUrl) {
        SdkConfig.baseUrl = baseUrl;
    }

    private static Context appContext;

    /**
     * 初始化SDK
     */
    public static void init(Context context) {
        // Only the application context is kept. getContext returns null until init has run.
        appContext = context.getApplicationContext();
    }

    /**
     * 获取Android Context
     */
    public static Context getContext() {
        return appContext;
    }
}
