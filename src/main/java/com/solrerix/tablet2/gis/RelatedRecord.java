package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/// <summary>
/// A count of related records for a module, e.g. for streets, assets or parcels.
/// </summary>
@JsonIgnoreProperties(ignoreUnknown = true)
public class RelatedRecord implements Serializable
{
	/// <summary>
	/// The display name for the module.
	/// </summary>
	public String Name;
	/// <summary>
	/// The number of related records.
	/// </summary>
	public int Count;
	public String DataUrl;
	public int ModuleId;

	/**
	 * For example, "Streets - 3".
	 */
	public String toString()
	{
		return Name + " - " + Count;
	}
}
