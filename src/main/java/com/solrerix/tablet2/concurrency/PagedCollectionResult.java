/*
 * Holds one paged fetch's outcome: the page of items, the total count, and any error thrown while
 * fetching.
 */
package com.solrerix.tablet2.concurrency;

import com.solrerix.rest.communication.RESTCallResult;

import java.util.ArrayList;

public class PagedCollectionResult<T> {
    public RESTCallResult<ArrayList<T>> DataResult;
    public RESTCallResult<Integer> TotalCountResult;
    public Throwable Error;
}
