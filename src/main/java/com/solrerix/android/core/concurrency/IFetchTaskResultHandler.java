/*
 * Callback contract for receiving a completed FetchTaskResult.
 */
package com.solrerix.android.core.concurrency;

public interface IFetchTaskResultHandler<T> {
	public void resultReceived(FetchTaskResult<T> result);
}
