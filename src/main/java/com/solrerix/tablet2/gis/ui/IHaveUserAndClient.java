/*
 * Exposes a user name string and an integer client ID.
 */
package com.solrerix.tablet2.gis.ui;

public interface IHaveUserAndClient {
	public String GetUserName();
	public int GetClientID();
}
