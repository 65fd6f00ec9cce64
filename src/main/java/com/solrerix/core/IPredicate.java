/*
 * Test on one value of type T that returns a boolean.
 */
package com.solrerix.core;

public interface IPredicate<T> {
    public boolean Evaluate(T t);
}
