/*
 * A Dialog base that runs fetch or REST tasks in parallel and tracks whether any of them is still
 * in progress. Registered "started" actions fire when loading begins, and "completed" actions fire
 * whenever no tasks remain. Subclasses pass a producer and a result handler to AddRestTask or
 * AddFetchTask.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.Dialog;
import android.content.Context;

import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.IFunc;
import com.solrerix.core.IFuncE;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;

import java.util.ArrayList;

public abstract class DialogTaskLoader extends Dialog implements ITaskLoader {

	private boolean _loading;

	private transient ArrayList<FetchTask> _asyncTasks = new java.util.ArrayList<FetchTask>();

	@Override
	public boolean GetIsLoading() {
		return _loading;
	}

	private final java.util.ArrayList<IAction> _loadingStarted = new ArrayList<IAction>();
	private final java.util.ArrayList<IAction> _loadingComplete = new ArrayList<IAction>();

	public DialogTaskLoader(Context context)
	{
		super(context);
	}

	public void AddLoadingStarted(IAction action) {
		_loadingStarted.add(action);
	}

	public void AddLoadingCompleted(IAction action) {
		_loadingComplete.add(action);
	}

	/**
	 * First drops every task that is no longer in progress. The started actions fire only on the
	 * change from idle to loading, while the completed actions fire on every check that finds the
	 * list empty, even if loading was already false.
	 */
	private void CheckLoading() {

		Linq.Remove(_asyncTasks, o -> !o.isInProgress());

		if (_asyncTasks.size() > 0) {
			if (!_loading) {
				_loading = true;
				for (IAction loadingStart : _loadingStarted) {
					loadingStart.Do();
				}
			}
		} else {
			_loading = false;

			for (IAction loadingComplete : _loadingComplete) {
				loadingComplete.Do();
			}
		}
	}

	protected <T> void AddRestTask(final IFunc<RESTCallResult<T>> get, final IActionT<FetchTaskResult<RESTCallResult<T>>> result) {
		RESTTask<T> fetchTask = new RESTTask<T>(DialogTaskLoader.this.getContext()) {
			@Override
			protected RESTCallResult<T> Get() throws Exception {
				return get.Do();
			}

			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<T>> value)
			{
				// The loading state is recomputed before the caller's handler receives the result.
				CheckLoading();
				result.Do(value);
			}
		};

		// The task is registered before it starts, and CheckLoading runs after the start so the
		// new task can count toward loading.
		_asyncTasks.add(fetchTask);
		fetchTask.executeInParallel();
		CheckLoading();
	}

	protected <T> void AddFetchTask(final IFuncE<T> get, final IActionT<FetchTaskResult<T>> result) {
		FetchTask<T> fetchTask = new FetchTask<T>(DialogTaskLoader.this.getContext()) {
			@Override
			protected T Get() throws Exception {
				return get.Do();
			}

			@Override
			protected void resultReceived(FetchTaskResult<T> value)
			{
				CheckLoading();
				result.Do(value);
			}
		};

		_asyncTasks.add(fetchTask);
		fetchTask.executeInParallel();
		CheckLoading();
	}
}
