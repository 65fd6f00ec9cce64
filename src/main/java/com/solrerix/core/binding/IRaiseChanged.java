/*
 * Lets ViewModel attach change callbacks to a stored value and drop them when it is replaced.
 */
package com.solrerix.core.binding;

import com.solrerix.core.IAction;

public interface IRaiseChanged 
{
	public void addOnChanged(IAction toExecute);
	public void clearAllChangeHandlers();
}
