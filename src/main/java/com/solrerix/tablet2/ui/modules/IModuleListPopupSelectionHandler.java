/*
 * Callback interface for receiving a selected module from a module list.
 */
package com.solrerix.tablet2.ui.modules;

public interface IModuleListPopupSelectionHandler {
	void ItemSelected(com.solrerix.rest.core.Module selectedModule);
}
