/*
 * Contract for objects that produce their own JSON text and may throw any exception.
 */
package com.solrerix.core.business;

public interface IJSONSelfSerialize {

    public String JSONSerialize() throws Exception;

}
