/*
 * Holds the column setup of a pick list as mapped from JSON, with the column names kept in one
 * comma-separated string.
 */
package com.solrerix.rest.toolkits;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.enumeration.Linq;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HeadersView implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public String Headers;
	public String HeaderToPullValueFrom;
	public String HeaderToShowUser;
	public double HeaderWidths;
	
	public HeadersView()
	{
	}
	
	/**
	 * Splits Headers on commas; Arrays.asList gives a fixed-size list backed by that array, so
	 * adding or removing entries throws UnsupportedOperationException.
	 */
	public List<String> GetHeaders()
	{
		String[] items = Linq.Split(this.Headers, ",");
		return Arrays.asList(items);
	}
}
