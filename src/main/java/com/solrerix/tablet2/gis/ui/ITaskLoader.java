/*
 * Registers loading start and completion actions and reports whether loading is underway.
 */
package com.solrerix.tablet2.gis.ui;

import com.solrerix.core.IAction;

public interface ITaskLoader {
	public void AddLoadingStarted(IAction loadingStartedAction);
	public void AddLoadingCompleted(IAction loadingCompletedAction);
	public boolean GetIsLoading();
}
