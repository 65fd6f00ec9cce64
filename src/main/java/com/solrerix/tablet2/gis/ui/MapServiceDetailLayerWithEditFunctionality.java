package com.solrerix.tablet2.gis.ui;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;

/**
 * A detail layer of a feature service that also says whether the current user may edit its
 * features.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapServiceDetailLayerWithEditFunctionality extends MapServiceDetailLayer
{
	static final long serialVersionUID = 1;

	public boolean IsEditor;

	public boolean getIsEditor()
	{
		return IsEditor;
	}
}
