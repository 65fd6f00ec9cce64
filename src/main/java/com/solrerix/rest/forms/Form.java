/*
 * Plain data holder for a form's description, filled from JSON, with the URLs for its data and
 * items, a label, module id and capability flags.
 */
package com.solrerix.rest.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Form implements Serializable
{
	public String DataUrl;
	public String ItemsUrl;
	public String Label;

	public Integer ModuleId;

	public boolean CanAdd;
	public boolean CanAttachDocuments;
	public boolean CanCreateRequest;
	public boolean CanCreateWorkOrder;
	public boolean CanDelete;
	public boolean CanUseShowAll;
	public boolean CanViewInMap;
	public boolean CanViewSecureFields;

	public int AutoNumber;
}
