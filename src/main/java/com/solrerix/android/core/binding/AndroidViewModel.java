/*
 * Base view model for Android screens: Init injects its own dependencies, and getActivity resolves
 * the host Activity lazily through a callback.
 */
package com.solrerix.android.core.binding;

import android.app.Activity;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.core.IFunc;
import com.solrerix.core.binding.ViewModel;

public abstract class AndroidViewModel extends ViewModel {

	private transient Activity _activity;
	private transient IFunc<Activity> _onActivityNeeded;

	public void setOnActivityNeeded(IFunc<Activity> onActivityNeeded) {
		_onActivityNeeded = onActivityNeeded;
	}

	@Override
	protected void Init() {
		super.Init();
		AndroidHelperMethods.RoboInject(this);
	}

	public Activity getActivity() {
		// Both fields are transient, so a deserialized model has neither; the host must set the
		// callback before this runs.
		if (_activity == null) {
			_activity = _onActivityNeeded.Do();
		}
		return _activity;
	}

	protected abstract boolean disableTokenChecking();
}
