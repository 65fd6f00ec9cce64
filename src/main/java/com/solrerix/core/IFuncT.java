/*
 * Function that maps one argument of type T to a result R.
 */
package com.solrerix.core;

public interface IFuncT<T, R> {
    public R Do(T t);
}
