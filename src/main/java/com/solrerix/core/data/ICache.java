/*
 * Contract for a cache keyed by string that reads, writes and clears single entries.
 */
package com.solrerix.core.data;

public interface ICache<T> {

    public T ReadCache(String key);

    public void WriteCache(String key, T value);

    public void ClearCache(String key);

}
