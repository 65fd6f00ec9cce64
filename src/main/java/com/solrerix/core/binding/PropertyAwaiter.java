/*
 * Runs one action once all given properties have non-null values. Then registers a
 * ViewModel.awaitValueThen callback for each property; each callback strikes its property from a
 * pending list and fires the action when the list empties.
 */
package com.solrerix.core.binding;

import com.solrerix.core.IAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class PropertyAwaiter
{
	private ViewModel _viewModel;
	private List<PropertyDef> _properties;
	private IAction _action;
	
	public PropertyAwaiter(ViewModel viewModel, PropertyDef... properties)
	{
		_viewModel = viewModel;
		_properties = new LinkedList<PropertyDef>(Arrays.asList(properties));
	}
	
	public void Then(IAction action)
	{
		if (action == null) 
			return;
		
		_action = action;
		
		// Iterates a snapshot because callbacks for already-set properties run inside this loop
		// and remove from _properties; with no properties the action never runs.
		for (final PropertyDef property : new ArrayList<PropertyDef>(_properties)) {
			final PropertyAwaiter awaiter = this;
			_viewModel.awaitValueThen(property, new IAction() { public void Do() {

				awaiter._properties.remove(property);
				if(awaiter._properties.size() == 0) {
					awaiter._action.Do();
				}
			}});
		}
	}	
}
