/*
 * Serializable pair whose identity is its key alone. The constructor rejects a null key, and
 * equals and hashCode ignore Value, so two pairs with equal keys but different values collide in
 * sets and maps.
 */
package com.solrerix.core.enumeration;

import java.io.Serializable;

public class KeyValuePair<KeyType, ValueType>
        implements Serializable {

    public KeyType Key;
    public ValueType Value;

    public KeyValuePair(KeyType key, ValueType value) {
        // A null key is rejected here because equals and hashCode both dereference Key without
        // checks.
        if (key == null)
            throw new NullPointerException("Key not provided");

        this.Key = key;
        this.Value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;
        // Exact class comparison, not instanceof; generic arguments are erased, so this only
        // excludes subclasses.
        if (!o.getClass().equals(this.getClass()))
            return false;

        KeyValuePair o2 = (KeyValuePair) o;
        // Keys of different runtime classes return false before Key.equals is ever called.
        if (!o2.Key.getClass().equals(this.Key.getClass()))
            return false;

        return this.Key.equals(o2.Key);
    }

    /**
     * Consistent with equals: depends only on the key.
     */
    @Override
    public int hashCode() {
        return this.Key.hashCode();
    }
}
