/*
 * Code and description pair read from JSON. toString gives "code - description".
 */
package com.solrerix.rest.lookups;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CodedValue implements Serializable
{
	public String CodeValue;   // id
	public String TypeValue;  // description
	@Override
	public String toString(){
		return CodeValue + " - " + TypeValue;
	}
}
