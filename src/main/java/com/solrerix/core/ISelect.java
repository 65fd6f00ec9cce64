/*
 * Projection that maps a value of type T to a result RT.
 */
package com.solrerix.core;

public interface ISelect<T, RT> {
    public RT Select(T t);
}
