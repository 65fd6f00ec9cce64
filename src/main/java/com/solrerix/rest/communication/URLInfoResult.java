/*
 * Maps each server service to its relative path. The defaults stay unless JSON deserialization
 * sets a field, and unknown JSON fields are ignored. Five defaults have no trailing slash, so
 * callers that join paths must not assume one.
 */
package com.solrerix.rest.communication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Relative paths of the server's services.
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class URLInfoResult  implements Serializable{
	
	public String BaseMaps = "GIS/Basemaps.svc/";
	public String MapServices = "GIS/MapServices.svc/";
	public String Maps = "GIS/Maps.svc/";
	public String Dashboards = "UI/Dashboard.svc";
	public String Streets = "Shared/Streets.svc/";
	public String Offline = "Offline.svc";
	public String Offlinejson = "Offlinejson.svc/";
	public String Passwords = "Password.svc/";
	public String Modules = "UI/Modules.svc/";
	public String WorkCategory = "Work/WorkCategory.svc/RelatedComponents/";
	/**
	 * This one has no default, so it stays null unless the server sends it.
	 */
	public String WarehouseTools;
	public String DeviceLocation = "Shared/DeviceLocation.svc";
	public String SystemSettings = "Shared/SystemSettings.svc/";
	public String Filters = "Shared/Filters.svc";
	public String LogOut = "Users.svc/Logout";
	public String ModuleMenus = "UI/Menu/ManagedMenus/";
}
