/*
 * Runtime-retained annotation holding one class value, readable through reflection.
 */
package com.solrerix.core.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Array2DType {
    Class<?> value();
}
