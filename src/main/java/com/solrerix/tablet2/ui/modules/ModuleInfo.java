/*
 * Plain record of one module's IDs, name, order, menu flag and URLs; it displays as its name.
 */
package com.solrerix.tablet2.ui.modules;

public class ModuleInfo {
	public int ID, ClientID, ModuleID, Order;
	public String UserName, ModuleName, DataUrl, FormUrl, ViewUrl;
	public boolean IsMenu;

	@Override
	public String toString() {
		return ModuleName;
	}
}
