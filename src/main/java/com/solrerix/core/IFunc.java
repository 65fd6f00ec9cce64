/*
 * Function with no arguments that returns a T from Do.
 */
package com.solrerix.core;

public interface IFunc<T> {
    public T Do();
}
