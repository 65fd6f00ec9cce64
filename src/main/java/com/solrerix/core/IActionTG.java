/*
 * Callback that takes two arguments, a T and a G, and returns nothing.
 */
package com.solrerix.core;

public interface IActionTG<T, G> {
    public void Do(T t, G g);
}
