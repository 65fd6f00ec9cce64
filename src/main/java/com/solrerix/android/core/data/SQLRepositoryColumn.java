/*
 * Serializable column description: name, property, data type, primary-key flag, and the versions
 * in which it was added and removed.
 */
package com.solrerix.android.core.data;

import java.io.Serializable;

public class SQLRepositoryColumn implements Serializable {
	public boolean IsPrimaryKey;
	public String Name;
	public String Property;
	public SQLRepositoryColumnDataType Type;
	public int VersionColumnWasAdded;
	public int VersionColumnWasRemoved;
}
