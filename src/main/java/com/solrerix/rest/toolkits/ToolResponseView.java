/*
 * Holds the result of running a tool as mapped from JSON: whether it succeeded, and the follow-up
 * actions in Action.
 */
package com.solrerix.rest.toolkits;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ToolResponseView implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public boolean Successful;
	@ArrayType(ToolResponseActionView.class)
	public ArrayList<ToolResponseActionView> Action;
	
	public ToolResponseView()
	{
	}
}
