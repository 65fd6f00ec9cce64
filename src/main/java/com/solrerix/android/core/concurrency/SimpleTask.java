package com.solrerix.android.core.concurrency;

import android.content.Context;

/**
 * A default Async task that can run on the general threadpool.
 */
public abstract class SimpleTask extends FetchTask<Void>
{

	public SimpleTask(Context context) {
		super(context);
	}

	@Override
	protected Void Get() throws Exception {
		Run();
		return null;
	}

	public abstract void Run() throws Exception;

	/**
	 * Runs only if not cancelled; t is null on success, otherwise whatever Run threw.
	 */
	public abstract void onComplete(Throwable t);

	@Override
	protected void resultReceived(FetchTaskResult<Void> result) {
		// Hand the error, if any, to the abstract onComplete event
		onComplete(result.Error);
	}

}
