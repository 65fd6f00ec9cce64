/*
 * Callback taking one T argument whose Do may throw E.
 */
package com.solrerix.core;

public interface IActionTE<T, E extends Exception> {
    public void Do(T t) throws E;
}
