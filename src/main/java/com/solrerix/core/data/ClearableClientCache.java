/*
 * Holds one cached value per instance and registers each new instance in a static list, so that
 * ClearAllCaches can set every cache's value to null in one call.
 */
package com.solrerix.core.data;

import java.util.ArrayList;

public class ClearableClientCache<T> {

    /**
     * Entries are never removed, so each cache ever constructed stays strongly reachable from
     * here.
     */
    private static ArrayList<ClearableClientCache> _caches = new ArrayList<ClearableClientCache>();
    public T Cache;

    public void Clear() {
        this.Cache = null;
    }

    public ClearableClientCache() {
        _caches.add(this);
    }

    public static void ClearAllCaches() {
        for (ClearableClientCache c : _caches) {
            c.Clear();
        }
    }

}
