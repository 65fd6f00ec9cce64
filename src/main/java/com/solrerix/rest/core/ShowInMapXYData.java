/*
 * One map point as X and Y coordinates from the XY locations call.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ShowInMapXYData
{
	public double X;
	public double Y;
}
