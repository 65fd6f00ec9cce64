/*
 * Reports whether networking is currently available.
 */
package com.solrerix.rest.communication;

public interface IConnectivityChecker {
	public boolean isNetworkingAvailable();
}
