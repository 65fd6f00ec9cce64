/*
 * Callback type that receives a finished PagedCollectionResult for element type T.
 */
package com.solrerix.tablet2.concurrency;

public interface IPagedCollectionResultHandler<T> {

    void resultReceived(PagedCollectionResult<T> theResult);

}
