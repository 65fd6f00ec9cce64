/*
 * Asset row returned by the map assets call, mapped by Jackson with unknown fields ignored; boxed
 * fields stay null when the JSON omits them.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShowInMapAssetData
{
	public String FieldLabel;
	public String Label;
	public String WorkAssetCommonId;	// The CommonId for this item
	public Integer WorkAssetSequence;
	public String WhereClause;
	public Integer WorkAssetModuleID;
	public Boolean WorkAssetIsComplete;
	public Integer WorkAssetInventoryId;
	public Integer WorkAssetAutoNumber;
	public String Url;
}
