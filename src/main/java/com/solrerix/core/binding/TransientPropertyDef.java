/*
 * Marks a property whose value ViewModel keeps in a non-serialized map, lost on deserialization.
 */
package com.solrerix.core.binding;

import java.io.Serializable;

public class TransientPropertyDef<T extends Serializable> extends PropertyDef<T>
{
	public TransientPropertyDef(String Name) { super(Name); }
	public TransientPropertyDef(String Name, T defaultValue) { super(Name, defaultValue); }
}
