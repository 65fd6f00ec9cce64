/*
 * A coordinate pair with a category code, kept both in public fields and, as strings, in the base
 * business object's property values.
 */
package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.rest.core.ModuleBusinessObject;

import java.io.Serializable;

/// <summary>
/// Represents an x, y with a category code
/// </summary>
@JsonIgnoreProperties(ignoreUnknown = true)
public class XYAndCategory extends ModuleBusinessObject implements Serializable
{
	public XYAndCategory(double x, double y, String categoryCode)
	{
		super();
		X=x;
		Y=y;
		CategoryCode=categoryCode;

		// The values are stored as String.valueOf text, for example 1.5 as 1.5; assigning the
		// fields later does not change them.
		setPropertyValue("X",String.valueOf(x));
		setPropertyValue("Y", String.valueOf(y));
		setPropertyValue("CategoryCode",categoryCode);
	}

	public double X;
	public double Y;
	public String CategoryCode;

	public String toString()
	{
		return "X: " + X + ", Y: " + Y;
	}
}
