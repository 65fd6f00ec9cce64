/*
 * Describes one action a tool asks the client to take after it runs. GetActionType maps the raw
 * ActionType string onto the ToolkitResponseAction enum, and ToolResponseView carries a list of
 * these actions.
 */
package com.solrerix.rest.toolkits;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ToolResponseActionView implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public String ActionType;
	@ArrayType(String.class)
	public ArrayList<String> Message;
	public String Url;
	public int ModuleId;
	public String ViewUrl;
	public String FormUrl;
	
	public ToolResponseActionView()
	{
	}
	
	/**
	 * Each constant has the same name as the ActionType string that GetActionType compares
	 * against.
	 */
	public enum ToolkitResponseAction
	{
		None,
		ShowMessage,
		OpenView,
		OpenForm,
		Refresh
	}
	
	/**
	 * Compares ActionType with each name in turn and returns the first match. For example,
	 * "OpenForm" yields OpenForm, while an unlisted string such as "Close" falls through every
	 * check.
	 */
	public ToolkitResponseAction GetActionType()
	{
		if (HelperMethods.isEqual(ActionType, "None")) return ToolkitResponseAction.None;
		else if (HelperMethods.isEqual(ActionType, "ShowMessage")) return ToolkitResponseAction.ShowMessage;
		else if (HelperMethods.isEqual(ActionType, "OpenView")) return ToolkitResponseAction.OpenView;
		else if (HelperMethods.isEqual(ActionType, "OpenForm")) return ToolkitResponseAction.OpenForm;
		else if (HelperMethods.isEqual(ActionType, "Refresh")) return ToolkitResponseAction.Refresh;
		
		//Unknown action types default to None
		return ToolkitResponseAction.None;
	}
}
