/*
 * Runtime-retained marker annotation with no members, detectable by reflection.
 */
package com.solrerix.core.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JSONSerializerIgnore {
}
