/*
 * Callback that takes one argument of type T and returns nothing.
 */
package com.solrerix.core;

public interface IActionT<T> {
    public void Do(T t);
}
