/*
 * Callback with no arguments and no result, run through Do.
 */
package com.solrerix.core;

public interface IAction {
	void Do();
}
