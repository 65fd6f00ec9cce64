/*
 * Unchecked exception with no message or cause. The request providers declare it on their Get
 * methods.
 */
package com.solrerix.rest.communication;

public class NoNetworkException extends RuntimeException{
    public NoNetworkException(){
        super();
    }
}
