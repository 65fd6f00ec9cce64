/*
 * Sort direction whose string form is "asc" or "desc", with null for None.
 */
package com.solrerix.tablet2.ui.modules;

public enum SortDirection {
	None, Ascending, Descending;

	public String toString() {
		if(this == Ascending) return "asc";
		else if(this == Descending) return "desc";
		else return null;
	}

}
