/*
 * Reports whether the app is currently in offline mode.
 */
package com.solrerix.rest.communication;

public interface IOfflineStateProvider {
	public boolean getIsOffline();
}
