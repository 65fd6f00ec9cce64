/*
 * Holds one password requirement read from JSON; toString shows its message.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PasswordRequirement
{	
	public String Name;
	public String RequirementMessage;
	
	
	@Override
	public String toString()
	{
		return RequirementMessage;
	}
}
