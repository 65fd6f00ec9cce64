/*
 * Checked exception for an unexpected server state that can also carry the REST call result
 * involved.
 */
package com.solrerix.rest.core;

import com.solrerix.rest.communication.RESTCallResult;

public class InvalidServerStateException extends Exception
{
    public RESTCallResult RESTCallResult;

    public InvalidServerStateException(RESTCallResult RestCallResult, String errorMessage)
    {
        super(errorMessage);
        RESTCallResult = RestCallResult;
    }

    public InvalidServerStateException(String errorMessage)
    {
        // RESTCallResult stays null when the exception is built from a message alone.
        super(errorMessage);
    }
}
