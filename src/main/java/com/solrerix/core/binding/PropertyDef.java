/*
 * Names a bindable property and its default; ViewModel keys values by Name but listeners and
 * accessors by instance.
 */
package com.solrerix.core.binding;

import java.io.Serializable;

public class PropertyDef<T extends Serializable>
{
	public String Name;
	public T DefaultValue = null; 
	
	public PropertyDef(String Name) { this.Name = Name; }
	public PropertyDef(String Name, T defaultValue) { this.Name = Name; DefaultValue = defaultValue; }
}
