/*
 * Tracks whether any background work is in progress and fires loading-started and
 * loading-completed actions as that state changes. Work is counted from three sources: fetch and
 * REST tasks still in progress, open tokens handed out by GetAsyncLoading, and child loaders whose
 * own events call back into CheckLoading. Every added task, every task result and every child
 * event rechecks the state.
 */
package com.solrerix.tablet2.gis.ui;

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

public abstract class TaskLoader implements ITaskLoader {

	private boolean _loading;
	@Override
	public boolean GetIsLoading(){ return this._loading; }
	
	private final ArrayList<ITaskLoader> childLoaders = new ArrayList<ITaskLoader>();
	protected final Context _context;
	
	private transient ArrayList<FetchTask> _asyncFetchTasks = new ArrayList<FetchTask>();
	private transient ArrayList<IAction> _asyncTasks = new ArrayList<IAction>();

	private final ArrayList<IAction> _loadingStarted = new ArrayList<IAction>();
	@Override
	public void AddLoadingStarted(IAction action){ this._loadingStarted.add(action);}

	private final ArrayList<IAction> _loadingComplete = new ArrayList<IAction>();
	@Override
	public void AddLoadingCompleted(IAction action){ this._loadingComplete.add(action); }

	public TaskLoader(Context context){
		_context = context;
	}

	private void CheckLoading(){
		// Finished tasks are pruned first, so only tasks still in progress count.
		Linq. <FetchTask>Remove(_asyncFetchTasks, a -> !a.isInProgress());

		// Any loading child marks this loader as loading and returns early, so completed actions
		// never fire while a child is busy.
		for(ITaskLoader loader : this.childLoaders){
			if(loader.GetIsLoading()){
				if(!_loading){
					_loading = true;
					for(IAction action : _loadingStarted) action.Do();
				}
				return; 
			}
		}

		if(_asyncFetchTasks.size() > 0 || _asyncTasks.size() > 0){
			// Started actions fire only on the change from not loading to loading.
			if(!_loading){
				_loading = true;
				for(IAction action : _loadingStarted) action.Do();
			}
		} else {
			// Completed actions fire on every check that finds nothing pending, even when _loading
			// was already false.
			_loading = false;
			for(IAction action : _loadingComplete) action.Do();
		}
	}

	protected void AddChildLoader(ITaskLoader child){
		TaskLoader t = this;
		child.AddLoadingStarted(() -> t.CheckLoading());
		child.AddLoadingCompleted(() -> t.CheckLoading());
		this.childLoaders.add(child);
	}

	protected <T> void AddRestTask(IFunc<RESTCallResult<T>> get, IActionT<FetchTaskResult<RESTCallResult<T>>> result){
		RESTTask<T> task = new RESTTask<T>(_context){
			@Override
			protected RESTCallResult<T> Get() throws Exception {
				return get.Do();
			}

			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<T>> result2) {
				// The REST result callback runs before the recheck; in AddFetchTask the recheck
				// runs first, so the loading state is already updated when that callback runs.
				result.Do((FetchTaskResult<RESTCallResult<T>>)result2);
				CheckLoading();
			}
		};
		_asyncFetchTasks.add(task);
		task.executeInParallel();
		CheckLoading();
	}

	protected <T> void AddFetchTask(IFuncE<T> get, IActionT<FetchTaskResult<T>> result){
		FetchTask<T> task = new FetchTask<T>(_context){
			@Override
			protected T Get() throws Exception {
				return get.Do();
			}
			@Override
			protected void resultReceived(FetchTaskResult<T> result2) {
				CheckLoading();
				result.Do((FetchTaskResult<T>)result2);
			}
		};
		_asyncFetchTasks.add(task);
		task.executeInParallel();
		CheckLoading();
	}

	protected IAction GetAsyncLoading(){
		final IAction[] actions = new IAction[1];
		// Calling the returned action closes that unit of work; actions[0] lets the lambda remove
		// itself from _asyncTasks.
		IAction action = () ->{
			_asyncTasks.remove(actions[0]);
			CheckLoading();
		};
		actions[0] = action;
		_asyncTasks.add(action);
		return action;
	}
}
