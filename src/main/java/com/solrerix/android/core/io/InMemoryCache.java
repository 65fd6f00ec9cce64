/*
 * Keeps values in a per-instance HashMap for the object's lifetime; nothing is persisted, and an
 * unknown key reads as null.
 */
package com.solrerix.android.core.io;

import com.solrerix.core.data.ICache;

import java.util.HashMap;

public class InMemoryCache<T> implements ICache<T> {
    private HashMap<String, T> _cache = new HashMap<>();

    @Override
    public T ReadCache(String key) {
        return _cache.get(key);
    }

    @Override
    public void WriteCache(String key, T value) {
        _cache.put(key, value);
    }

    @Override
    public void ClearCache(String key) {
        _cache.remove(key);
    }
}
