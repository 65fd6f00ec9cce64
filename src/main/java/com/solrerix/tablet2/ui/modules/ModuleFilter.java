/*
 * Saved filter read from JSON, ignoring unknown fields, displayed as its name above the user name.
 */
package com.solrerix.tablet2.ui.modules;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModuleFilter
{
	public String FilterName;
	public int KeyID;
	public String UserName;
	public String toString()
	{
		return FilterName + "\r\n" + UserName;
	}
}
