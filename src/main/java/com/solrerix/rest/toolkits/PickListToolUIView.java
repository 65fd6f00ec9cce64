/*
 * Holds a pick list as mapped from JSON: the column setup in Headers and the cell strings in
 * Values, a list of lists.
 */
package com.solrerix.rest.toolkits;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.Array2DType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PickListToolUIView implements Serializable
{
	static final long serialVersionUID = 1L;
	public HeadersView Headers;
	/**
	 * The annotation names the element type because generic types are erased at runtime.
	 */
	@Array2DType(String.class)
	public ArrayList<ArrayList<String>> Values;
	
	public PickListToolUIView()
	{
	}
}
