/*
 * Function with no arguments that returns a T and may throw any Exception.
 */
package com.solrerix.core;

public interface IFuncE<T> {
    public T Do() throws Exception;
}
