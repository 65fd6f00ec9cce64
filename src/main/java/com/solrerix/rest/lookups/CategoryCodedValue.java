/*
 * One category code entry read from JSON, with its description, branch level, parent level and
 * number. toString gives "code - type".
 */
package com.solrerix.rest.lookups;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryCodedValue implements Serializable
{
	public String CodeValue;
	public String TypeValue;
	public int BranchLevel;
	public int ParentLevelID;
	public int AutoNumber;
	@Override
	public String toString(){
		return CodeValue + " - " + TypeValue;
	}
}
