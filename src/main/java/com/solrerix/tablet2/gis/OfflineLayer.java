/*
 * Describes a layer kept for offline use: its source URL, local path, order, checked state (on by
 * default), and the credentials and token service for reaching it; toString gives Name.
 */
package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineLayer
{

	public int ID;
	public int ClientID;
	public String UserName;
	public String Name;
	public String OfflineURL;
	public String OfflinePath;
	public int OrderNumber;
	public boolean CheckedState = true;

	@Deprecated
	public int ServiceID;
	public String Password;
	public String CredentialsUser;
	public String TokenServiceURL;
	public int AutoNumber;

	@Override
	public String toString() {

        return this.Name;
    }

}
