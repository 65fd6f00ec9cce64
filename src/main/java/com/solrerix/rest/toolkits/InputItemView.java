/*
 * Describes one input control of a tool's form as mapped from JSON; ToolkitUIView carries a list
 * of these.
 */
package com.solrerix.rest.toolkits;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class InputItemView implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public String DateMask;
	public String DefaultValue;
	@ArrayType(String.class)
	public ArrayList<String> DependsOnPropertiesForPicklist;
	public boolean Enabled;
	public String FieldType;
	public String Label;
	public int MaximumStringLength;
	public double MaximumValue;
	public double MinimumValue;
	public String Name;
	public int Order;
	/**
	 * Required and SupportsMultiSelect are boxed, so when the JSON leaves them out they stay null
	 * instead of defaulting to false like Enabled.
	 */
	public Boolean Required;
	public int Scale;
	public Boolean SupportsMultiSelect;
	public String UrlForPicklistDefinition;
	
	public InputItemView()
	{
	}
}
