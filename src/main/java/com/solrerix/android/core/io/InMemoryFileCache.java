/*
 * Puts a per-instance HashMap in front of FileCache: each key is read from disk once, writes go to
 * both, clear drops both.
 */
package com.solrerix.android.core.io;

import java.util.HashMap;

public class InMemoryFileCache<T> extends FileCache<T> {
    private HashMap<String, T> _cache = new HashMap<>();

    @Override
    public T ReadCache(String key) {
        if (!_cache.containsKey(key)) {
            // A null result is cached too, so later reads skip the disk until the key is written
            // or cleared.
            _cache.put(key, super.ReadCache(key));
        }

        return _cache.get(key);
    }

    @Override
    public void WriteCache(String key, T value) {
        _cache.put(key, value);

        super.WriteCache(key, value);
    }

    @Override
    public void ClearCache(String key) {
        if (_cache.containsKey(key)) {
            _cache.remove(key);
        }

        super.ClearCache(key);
    }
}
