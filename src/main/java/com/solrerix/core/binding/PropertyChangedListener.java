/*
 * Callback ViewModel invokes with a property and the getter's current value after a change.
 */
package com.solrerix.core.binding;

import java.io.Serializable;

public interface PropertyChangedListener<T extends Serializable>
{
	public void boundValueChanged(PropertyDef<T> property, T newValue);
}
