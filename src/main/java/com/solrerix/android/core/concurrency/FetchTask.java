/*
 * Runs a subclass's Get off the UI thread and hands its value, or any Throwable it threw, to
 * resultReceived in a FetchTaskResult. The result is delivered only if the task was not cancelled.
 * An Exception from resultReceived is logged and shown to the user through the injected services.
 */
package com.solrerix.android.core.concurrency;

import android.content.Context;
import android.os.AsyncTask;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.ILoggingService;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * A default Async task that can run on the general threadpool.
 */
public abstract class FetchTask<T> extends AsyncTask<Void, Void, FetchTaskResult<T>> {
	@Inject
	ILoggingService _logger;
	@Inject
	FeedbackService _feedback;

	private volatile boolean canceled;
	/**
	 * True from onPreExecute until onPostExecute or onCancelled. It is volatile so a read from any
	 * thread sees the latest value.
	 */
	private volatile boolean _inProgress = false;

	protected Context context;

	public FetchTask(Context context) {
		super();
		this.context = context;

		// Inject our dependencies
		AndroidHelperMethods.RoboInject(context, this);
	}


	public boolean isInProgress() {
		return _inProgress;
	}

	/**
	 * This flag is static, so only the first executeInParallel call in the process resizes the
	 * shared pool, to 8 core threads and an unbounded maximum. Later calls only submit the task.
	 */
	private static boolean firstParallel = true;
	@SuppressWarnings("unchecked")
	public FetchTask<T> executeInParallel() {
		if (firstParallel && THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
			((ThreadPoolExecutor)THREAD_POOL_EXECUTOR).setCorePoolSize(8);

			((ThreadPoolExecutor)THREAD_POOL_EXECUTOR).setMaximumPoolSize(Integer.MAX_VALUE);
			firstParallel = false;
		}
		return (FetchTask<T>) executeOnExecutor(THREAD_POOL_EXECUTOR);
	}



	@Override
	protected void onPreExecute() {
		_inProgress = true;
		super.onPreExecute();
	}

	@Override
	protected FetchTaskResult<T> doInBackground(Void... params) {
		FetchTaskResult<T> result = new FetchTaskResult<T>();

		try {
			// Get the actual data
			T data = Get();

			// Set our success
			result.Value = data;
		}
		catch (Throwable thrown)
		{
			// Set our error
			result.Error = thrown;
		}

		// Return a task result container, with the appropriate data set in whatever happened
		return result;
	}

	@Override
	protected void onPostExecute(FetchTaskResult<T> result) {
		_inProgress = false;
		// A cancelled task never reaches resultReceived.
		if (!canceled) {
			try
			{
				resultReceived(result);
			}
			catch (Exception e)
			{
				_logger.Log("Fetch Task", "Exception during handler", e);
				_feedback.InformUser("An error was encountered while running an asynchronous process. See log for details.");
			}
		}
	}

	@Override
	protected void onCancelled(FetchTaskResult<T> result) {
		_inProgress = false;
		canceled = true;
		super.onCancelled(result);
	}


	protected abstract void resultReceived(FetchTaskResult<T> result);



	protected abstract T Get() throws Exception;
}
