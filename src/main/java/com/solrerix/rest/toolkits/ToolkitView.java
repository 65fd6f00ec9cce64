/*
 * Describes one tool the server offers, as mapped from JSON. It carries flags for the tool's
 * availability, selection and confirmation prompts, plus the URLs for its record count, invocation
 * and form. Unknown JSON fields are ignored.
 */
package com.solrerix.rest.toolkits;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ToolkitView implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public boolean Enabled;
	public String Group;
	public boolean HasUI;
	public boolean IsConditionallyAvailable;
	public boolean IsCustom;
	public String Name;
	public int Order;
	public boolean ProvideConfirmationPrompt;
	public int ProvideSecondConfirmationPromptIfAffectedRecordsExceeds;
	public boolean RequiresSelection;
	public boolean SupportsMultiSelect;
	public String UrlforAffectedRecordsCount;
	public String UrlforToolInvocation;
	public String UrlforUIDefinition;
	
	public ToolkitView()
	{
	}
}
