/*
 * Link to a view read from JSON: its URL, its name, whether it is the default view, and a nullable
 * numeric id.
 */
package com.solrerix.rest.views;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewOpenLink implements Serializable
{

	public String ViewUrl;
	public String Name;
	public boolean IsDefault;
	
	public Integer ViewID;
	
}
