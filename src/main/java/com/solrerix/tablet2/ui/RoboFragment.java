package com.solrerix.tablet2.ui;

import android.app.Activity;
import android.app.Fragment;

import com.solrerix.android.core.AndroidHelperMethods;

//This is a simple substitute to RoboFragment.
public abstract class RoboFragment extends Fragment {
	//Ensures injection happens only once per instance.
	boolean _injected = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		if (!_injected)
		{
			// Members are injected using the first activity this fragment attaches to.
			AndroidHelperMethods.RoboInject(activity, this);
			_injected = true;
		}
	}
}
