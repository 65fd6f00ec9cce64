/*
 * Runs a set of action listeners on request, gated by an optional Boolean property read through a
 * ViewModel's cached getter; listeners come from the constructor or later calls and run in
 * insertion order.
 */
package com.solrerix.core.binding;

import com.solrerix.core.IAction;
import com.solrerix.core.enumeration.Linq;

import java.util.ArrayList;

public class BindableCommand
{
	public PropertyDef<Boolean> CanExecute = null; //null means Always true
	
	private ArrayList<IAction> _listeners = new ArrayList<IAction>();
	private ViewModel _viewModel;
	
	public BindableCommand(IAction onExecute, ViewModel bindingContext, PropertyDef<Boolean> canExecute)
	{
		_viewModel = bindingContext;
		if (onExecute != null)
			addOnExecuteListener(onExecute);
		
		CanExecute = canExecute;
	}
	
	public BindableCommand(IAction onExecute)
	{
		this(onExecute, null, null);
	}
	
	public BindableCommand(ViewModel bindingContext, PropertyDef<Boolean> canExecute)
	{
		this(null, bindingContext, canExecute);
	}

	/** 
	 * Will execute the attached listeners if:
	 * - CanExecute is null OR
	 * - CanExecute has a value of true
	 * @return true if listeners executed
	 */
	public boolean AttemptExecute()
	{
		// A non-null CanExecute is read through the binding context's getter, so it needs a
		// non-null ViewModel.
		if (CanExecute == null || (boolean)_viewModel.runPropertyGetter(CanExecute) == true)
		{
			for(IAction action: Linq.ToList(_listeners)) {
				// addOnExecuteListener accepts null, so null entries are skipped here.
				if (action != null)
					action.Do();
			}
			return true;
		}
		return false;
	}
	
	public void addOnExecuteListener(IAction action)
	{
		_listeners.add(action);
	}
	
	public void removeOnExecuteListener(IAction action)
	{
		_listeners.remove(action);
	}
}
