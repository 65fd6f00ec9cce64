package com.solrerix.tablet2.gis.ui;

import com.solrerix.core.IAction;
import com.solrerix.core.IFunc;

/// Abstract class that represents an OpenMapCalloutBase that can be initially selected if it should be
public abstract class MapCalloutSelector extends OpenMapCalloutBase{
	/// Action to preform when this shold be selected
	public IAction SelectMe;
	/// Determin if this should be selected on init
	public boolean ShouldBeSelectedItem = false;
	/// Get if this should be able to be initally selected
	/// \return If this can be initially selected
	public  boolean CanBeInitialSelectedSpinnerItem(){return true;} 
	/// Is this currently selection
	public IFunc<Boolean> IsCurrentlySelected;
}
