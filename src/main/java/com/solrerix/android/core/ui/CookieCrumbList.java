package com.solrerix.android.core.ui;

import java.util.ArrayList;

/**
 * Container
 * Aggregation of CookieCrumb data. 
 * IndexOfSelectedCrumb should be updated when "user goes back" through trail of CookieCrumb's
 */
@SuppressWarnings("serial")
public class CookieCrumbList extends ArrayList<CookieCrumb> {
	/**
	 * This index can point past the end after items are removed. The getter clamps it when read,
	 * not when the list shrinks.
	 */
	int indexOfSelectedCrumb = 0;
	
	/**
	 * Gets the index of the item in the trail that has been "selected" by the user
	 * @return
	 */
	public int getIndexOfSelectedCrumb() { 
		// Clamp to the last item, for example index 5 on a 3-item list becomes 2. On an empty list
		// this yields -1, which getSelectedCrumb then passes to get(), and that throws.
		if (indexOfSelectedCrumb >= this.size())
			indexOfSelectedCrumb = this.size() -1;
		return indexOfSelectedCrumb; 
	}
	
	/**
	 * Get the trail item that currently represents the users position in the application
	 * @return
	 */
	public CookieCrumb getSelectedCrumb()
	{
		// The list must hold at least one crumb. get() throws IndexOutOfBoundsException when it is
		// empty.
		return this.get(getIndexOfSelectedCrumb());
	}
}
