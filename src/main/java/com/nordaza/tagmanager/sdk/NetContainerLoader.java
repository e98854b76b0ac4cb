/*
 * Fetches one container's JSON over HTTP from the base string with the id and ".json" appended.
 * fetchContainer builds the URL and hands it to the base's execute. openStream connects, keeps the
 * body in an InputStreamCache, disconnects, and returns a new stream from the cache. Success
 * records the refresh time in SharedPreferences and calls onRefreshed, and failures go to
 * onFailed.
 */
package com.nordaza.tagmanager.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordaza.tagmanager.model.Container;
import com.nordaza.tagmanager.util.InputStreamCache;
import com.nordaza.tagmanager.util.Logger;
import com.nordaza.tagmanager.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;

/**
 * 从网络获取容器
 */
class NetContainerLoader extends ContainerRequest<URL> {
    private final String containerId;
    private final Context context;
    private final String url;
    private ContainerCallback callback;

    public NetContainerLoader(Context context, String containerId, String url) {
        super(context, containerId, Executors.newSingleThreadExecutor());
        this.context = context;
        this.containerId = containerId;
        // Example: base "B/" and id "abc" give "B/abc.json"; the base must end with its own
        // separator.
        this.url = url + this.containerId + ".json";
    }

    public void fetchContainer() {
        URL realUrl;
        if (TextUtils.isEmpty(url)) {
            Logger.error("get TagManager Container url is null");
            return;
        }
        try {
            realUrl = new URL(url);
        } catch (MalformedURLException e) {
            Logger.error("String convert to URL exception");
            onFailure(ResultCode.LOAD_NET_ERROR);
            return;
        }
        super.execute(realUrl);
    }

    /**
     * 获取IO流
     */
    InputStream streamFromUrl(URL url) {
        return requestContainer(url);
    }

    @Override
    void onSuccess(Container response) {
        // The refresh time is saved even when no callback is set.
        saveLastRefreshTime();
        Logger.info("container response callback from net");
        if (callback != null) {
            callback.onRefreshed(response);
        } else {
            Logger.debug("ContainerRequestListener is destroy");
        }
    }

    @Override
    void onFailure(ResultCode resultCode) {
        if (callback != null) {
            callback.onFailed(resultCode);
        } else {
            Logger.debug("ContainerRequestListener is destroy");
        }
    }

    /**
     * 设置下载完成的回调函数
     */
    public void setCallback(ContainerCallback callback) {
        this.callback = callback;
    }

    /**
     * 通过URL获取远程容器资源
     */
    private InputStream requestContainer(URL url) {
        InputStreamCache cache = null;
        HttpURLConnection connection = null;
        InputStream inputStream;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // Connect and read each get 30 seconds, so one request can take longer than 30 seconds
            // in total.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestProperty("Content-Type", "application/json");
            int code = connection.getResponseCode();
            Logger.debug("connection.getResponseCode() =" + " " + code);
            // Only 404 and 405 are rejected here; other error statuses reach getInputStream, which
            // throws IOException for them and lands in the catch.
            if (connection.getResponseCode() == 404
                    || connection.getResponseCode() == 405) {
                onFailure(ResultCode.LOAD_NET_ERROR.setMessage("please check containerID and netWork"));
                return null;
            }
            inputStream = connection.getInputStream();
            cache = new InputStreamCache(inputStream);
            // In debug mode the whole body is logged from a separate stream taken from the cache.
            if (SdkConfig.debug) {
                String response = StreamUtils.readToString(cache.newStream());
                Logger.debug("container response:" + response);
            }
            inputStream.close();
        } catch (IOException e) {
            Logger.error("doHttpRequest [" + url.toString() + "] error ");
            onFailure(ResultCode.LOAD_NET_ERROR.setMessage(e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Cache is null when an IOException struck before it was built; that failure was already
        // reported in the catch, so only a log line is added.
        if (cache == null) {
            Logger.error("Request Net Container fail, please check network state and containerID");
            return null;
        }
        return cache.newStream();
    }

    private void saveLastRefreshTime() {
        if (context != null) {
            // Stored in the "lastRefreshTime" preferences under "lastTime" as epoch milliseconds;
            // apply writes in the background.
            SharedPreferences sharedPreferences = context.getSharedPreferences("lastRefreshTime", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("lastTime", System.currentTimeMillis());
            editor.apply();
        } else {
            Logger.error("saveLastRefreshTime Context is null");
        }
    }

    @Override
    InputStream openStream(URL source) {
        return streamFromUrl(source);
    }

}
