/*
 * Turns a tool form's answers into the JSON array body that is sent when a tool runs.
 * JSONSerialize walks the items and passes each one through ConvertDateTimeValueToUTC, which
 * adjusts date and time values for the server. It then writes each item with Jackson and joins the
 * pieces by hand.
 */
package com.solrerix.rest.toolkits;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrerix.core.HelperMethods;
import com.solrerix.rest.communication.VersionInfo;

import java.util.List;

public class ToolkitSaveResponse
{
	public String Name;
	public String Value;
	public List<String> ValueList;
	
	/**
	 * Builds the JSON array by hand. With no items, no comma is removed and the result is "[]".
	 * Items are modified in place.
	 */
	public static String JSONSerialize(Iterable<ToolkitSaveResponse> responses, VersionInfo versionInfo)
	{
		ObjectMapper mapper = new ObjectMapper();
		StringBuilder json = new StringBuilder();
		
		try
		{
			for (ToolkitSaveResponse r : responses)
			{
				r = ConvertDateTimeValueToUTC(r, versionInfo);
				// Jackson writes the public fields Name, Value and ValueList under those names;
				// each piece gets a trailing comma.
				String nextJson = mapper.writeValueAsString(r) + ",";
				json.append(nextJson);
			}
			
			//Remove the last comma
			if (json.length() > 0)
			{
				json.deleteCharAt(json.length() - 1);
			}
		}
		catch (Exception e)
		{
			// Any serialization failure is rethrown unchecked, so the caller never gets a partial
			// array.
			throw new RuntimeException(e);
		}
		
		String arrayText = "[" + json.toString() + "]";
		return arrayText;
	}
	
	/**
	 * The order of the checks matters. When the server wants local times, a time value only loses
	 * its Z and the UTC conversion is skipped. Otherwise a name that holds both words, such as
	 * "DateTime", takes the TIME branch because that branch is tested first.
	 */
	private static ToolkitSaveResponse ConvertDateTimeValueToUTC(ToolkitSaveResponse response, VersionInfo versionInfo)
	{
		// A value that HelperMethods cannot read as a date is left unchanged, whatever its name.
		boolean dateTest = HelperMethods.DetermineDateFormat(response.Value) != null;
		
		if (versionInfo.ServerRequiresLocalDateTimes() && dateTest && response.Name.toUpperCase().contains("TIME"))
		{
			//Strip off the Z
			response.Value = response.Value.replace("Z", "");
			return response;
		}
		
		if (dateTest && response.Name.toUpperCase().contains("TIME"))
		{
			response.Value = HelperMethods.ConvertLocalTimeToUTCTime(response.Value, response.Name);
			if (response.Value == null)
			{
				//Let the default be 1900
				response.Value = "1900-01-01T00:00:00.000Z";
			}
		}
		else if (dateTest && response.Name.toUpperCase().contains("DATE"))
		{
			response.Value = response.Value.replace("Z", "");
		}
		
		return response;
	}
}
