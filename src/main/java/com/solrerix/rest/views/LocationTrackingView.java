/*
 * Jackson-bound flags saying whether device location tracking is on and whether the user may
 * change that setting.
 */
package com.solrerix.rest.views;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationTrackingView implements Serializable
{
	static final long serialVersionUID = 1L;
	public boolean LocationTrackingEnabled;
	public boolean CanEditLocationTracking;
}
