package com.solrerix.android.core.concurrency;

import android.content.Context;

import com.solrerix.rest.communication.RESTCallResult;

/**
 * A FetchTask that pulls a RESTCallResult.
 */
public abstract class RESTTask<T> extends FetchTask<RESTCallResult<T>> {
	/**
	 * Get must return a RESTCallResult, which becomes the success Value.
	 */
	public RESTTask(Context context) {
		super(context);
	}
}
