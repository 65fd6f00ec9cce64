/*
 * Disabling hands a Boolean callback to the implementer; enabling takes no arguments.
 */
package com.solrerix.tablet2.gis.ui;

import com.solrerix.core.IActionT;

public interface IHaveEnableDisableState {
	public void OnDisable(IActionT<Boolean> callback);
	public void OnEnable();		
}
