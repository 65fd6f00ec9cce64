/*
 * Pairs a command with the menu item id it was bound to, forwarding AttemptExecute to the command
 * and returning its result.
 */
package com.solrerix.android.core.binding;

import com.solrerix.core.binding.BindableCommand;

public class BoundCommand {
	public BindableCommand Command;
	public int MenuItemID;

	public BoundCommand(BindableCommand command, int menuItemID) {
		Command = command;
		MenuItemID = menuItemID;
	}

	public boolean AttemptExecute(){
		return this.Command.AttemptExecute();
	}
}
