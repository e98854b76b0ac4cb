package com.nordaza.tagmanager.sdk;

import com.nordaza.tagmanager.model.Container;

/**
 * 容器加载、刷新监听器，由使用方实现
 */
public interface ContainerCallback {

    /**
     * 容器加载完成时的回调接口方法
     *
     * @param container 被加载容器的具体数据内容
     */
    void onLoaded(Container container);

    /**
     * 后台更新容器时调用的回调接口方法
     *
     * @param container 被刷新容器的具体数据内容
     */
    void onRefreshed(Container container);

    /**
     * 加载容器失败时调用的回调接口方法
     *
     * @param code 错误码
     */
    void onFailed(ResultCode code);

}
