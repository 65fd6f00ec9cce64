/*
 * Base list fragment that runs background fetches and reports when loading begins and ends. Each
 * AddFetchTask or AddRestTask call registers a task, starts it in parallel and rechecks the
 * loading state. Each completion rechecks again before the caller's result action runs.
 * CheckLoading prunes tasks that are no longer in progress, fires LoadingStarted on the transition
 * into loading, and fires LoadingComplete whenever no task remains.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.ListFragment;

import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.IFunc;
import com.solrerix.core.IFuncE;
import com.solrerix.core.IPredicate;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;

import java.util.ArrayList;

	public abstract class ListFragmentTaskLoader extends ListFragment {
		/**
		 * transient keeps the task list out of Java serialization.
		 */
		private transient ArrayList<FetchTask> _asyncTasks = new ArrayList<FetchTask>();
		private boolean _loading;

		public IAction LoadingStarted;
		public IAction LoadingComplete;

		private void CheckLoading() {
			Linq.Remove(_asyncTasks, new IPredicate<FetchTask>() {
				@Override public boolean Evaluate(FetchTask item) {
					return !item.isInProgress();
				}
			});

			// The _loading flag makes LoadingStarted fire once per loading period. LoadingComplete
			// instead fires on every check that finds no tasks, even if loading had not started.
			if (_asyncTasks.size() > 0) {
				if (!_loading) {
					_loading = true;
					if (LoadingStarted != null) LoadingStarted.Do();
				}
			} else {
				if (LoadingComplete != null) {
					LoadingComplete.Do();
				}

				_loading = false;
			}
		}

		protected <T> void AddRestTask(final IFunc<RESTCallResult<T>> get, final IActionT<FetchTaskResult<RESTCallResult<T>>> result) {
			RESTTask<T> task = new RESTTask<T>(getActivity()) {
				@Override protected RESTCallResult<T> Get() throws Exception {
					return get.Do();
				}

				@Override protected void resultReceived(FetchTaskResult<RESTCallResult<T>> fetchTaskResult) {
					CheckLoading();
					result.Do(fetchTaskResult);
				}
			};

			_asyncTasks.add(task);
			task.executeInParallel();
			// The check follows executeInParallel, so the task's progress state after starting
			// decides whether LoadingStarted fires.
			CheckLoading();
		}

		protected <T> void AddFetchTask(final IFuncE<T> get, final IActionT<FetchTaskResult<T>> result) {
			FetchTask<T> task = new FetchTask<T>(getActivity()) {
				@Override protected T Get() throws Exception {
					return get.Do();
				}

				@Override protected void resultReceived(FetchTaskResult<T> fetchTaskResult) {
					CheckLoading();
					result.Do(fetchTaskResult);
				}
			};

			_asyncTasks.add(task);
			task.executeInParallel();
			CheckLoading();
		}
	}
