/*
 * Storage that keeps nothing: lookups give null, and loading and closing return false without
 * touching the map.
 */
package com.nordaza.tagmanager.sdk;

import java.util.Map;

/**
 * 不保存任何数据的空实现
 */
public class NoOpDataLayer implements TGDataLayer.DataLayerStorage {
    @Override
    public Object getValue(String name) {
        return null;
    }

    @Override
    public boolean loadInto(Map<String, Object> store) {
        return false;
    }

    @Override
    public boolean close() {
        return false;
    }
}
