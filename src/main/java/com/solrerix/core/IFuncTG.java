/*
 * Function that maps two arguments, T and G, to a result R.
 */
package com.solrerix.core;

public interface IFuncTG<T, G, R> {
    public R Do(T t, G g);
}
