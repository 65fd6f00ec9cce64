/*
 * Carries a named value reported by a tool's form, as one string in Value or several in ValueList;
 * ToolkitUIView holds a list of these.
 */
package com.solrerix.rest.toolkits;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class InputResponseItemView implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public String Name;
	public String Value;
	@ArrayType(String.class)
	public ArrayList<String> ValueList;
	
	public InputResponseItemView()
	{
	}
}
