/*
 * Holds either the fetched Value or the Error thrown while fetching.
 */
package com.solrerix.android.core.concurrency;

public class FetchTaskResult<T> {
	public T Value;
	public Throwable Error;
}
