/*
 * Callback with no arguments whose Do may throw the checked exception E.
 */
package com.solrerix.core;

public interface IActionE<E extends Exception> {
    public void Do() throws E;
}
