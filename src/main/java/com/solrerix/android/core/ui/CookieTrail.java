package com.solrerix.android.core.ui;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wraps a list of CookieCrumb's in order to provide some additional functionality
 */
@SuppressWarnings("serial")
public class CookieTrail implements Serializable {
	ArrayList<CookieCrumb> trail = new ArrayList<CookieCrumb>();
	
	/**
	 * Creates a fresh CookieTrail object containing all items in the specified CookieTrail list
	 * @param source
	 * @return
	 */
	public static CookieTrail Copy(CookieTrail source) {
		// This is a new list holding the same CookieCrumb objects. Editing a crumb affects both
		// trails, but adding or removing crumbs does not.
		CookieTrail ct = new CookieTrail();
		ct.trail.addAll(source.trail);
		return ct;
	}
	
	/**
	 * Create a new wrapper around a copy of the specified CookieTrail list with the last CookieCrumb removed
	 * @param source
	 * @return
	 */
	public static CookieTrail CopyParentTrail(CookieTrail source) {
		// The source must hold at least one crumb. On an empty trail, remove(-1) throws. Crumbs
		// are shared with the source, as in Copy.
		CookieTrail ct = new CookieTrail();
		ct.trail.addAll(source.trail);
		//remove the last item in the trail
		ct.trail.remove(ct.trail.size()-1);
		return ct;
	}
	
	/**
	 * Adds represents of the current position in the user's context to the trail
	 * @param item
	 */
	public void add(CookieCrumb item) { trail.add(item); }
	
	/**
	 * Gets number of crumbs in the trail
	 * @return
	 */
	public int size() { return trail.size(); }
	
	/**
	 * Gets the item of the trail currently at the specified position
	 * @param index
	 * @return
	 */
	public CookieCrumb get(int index) { return trail.get(index); }
	
	/**
	 * Determines if the last item in this trail represents the user's current position within the application
	 * @param p The item to test
	 * @return
	 */
	public boolean isCurrentCrumb(CookieCrumb p)	{
		if (trail.size() == 0)
			return false;
		// The comparison uses CookieCrumb.equals, so a crumb with the same ModuleID and
		// DisplayText but a different AutoNumber still counts as current.
		return trail.get(trail.size()-1).equals(p); }
}
