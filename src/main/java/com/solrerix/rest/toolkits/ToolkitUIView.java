/*
 * Holds a tool's form as mapped from JSON: a message, the input controls in InputItems and a list
 * of named values in ResponseItems.
 */
package com.solrerix.rest.toolkits;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ToolkitUIView implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public String Message;
	@ArrayType(InputItemView.class)
	public ArrayList<InputItemView> InputItems;
	@ArrayType(InputResponseItemView.class)
	public ArrayList<InputResponseItemView> ResponseItems;
	
	public ToolkitUIView()
	{
	}
}
