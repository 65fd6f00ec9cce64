package com.solrerix.rest;

import com.solrerix.rest.communication.RESTCallResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * One overload logs failures that have no response. The other two log a failed response with its
 * body, plus either the call result or the thrown exception.
 */
public interface ILogRestCalls {
    /**
     * Call this when a fundamental error occurs (no connection, exception cast, etc.)
     * @param lastRequest What was the request that was last made?
     * @param lastException What was the exception that was throw during the last call?
     */
    void Log(HttpRequestBase lastRequest, Throwable lastException);

    /**
     * Log an error for a failed REST request
     * @param request What was the request that was last made?
     * @param response What was the response that was returned? (include response code, any other details)
     * @param errorBody What was the body of the response? (important, for the data that might have actually been sent)
     * @param result The result of the call (this is something of a failover in case of a "strange" error).
     */
    void Log(HttpRequestBase request, HttpResponse response, String errorBody, RESTCallResult result);

    /**
     * Log an error for a failed REST request.
     * @param request What was the request that was last made?
     * @param response What was the response that was returned? (include response code, any other details)
     * @param errorBody What was the body of the response? (important, for the data that might have actually been sent)
     * @param exception The exception that was thrown during the course of data acquisition.
     */
    void Log(HttpRequestBase request, HttpResponse response, String errorBody, Throwable exception);
}
