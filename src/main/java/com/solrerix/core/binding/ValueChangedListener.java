/*
 * Callback receiving the old and new string forms of a changed value.
 */
package com.solrerix.core.binding;

public interface ValueChangedListener {
	public void changed(String oldValue, String newValue);
}
