/*
 * Exposes an item's geometry, display name and attributes, plus its common ID as read through a
 * given detail layer.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.core.geometry.Geometry;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;

import java.util.Map;

public interface IAllowMultiSelect {
	Geometry GetGeometry();
	String GetDisplayName();
	Map<String, Object> GetAttributes();
	Object GetCommonIDFieldFromDetailLayer(MapServiceDetailLayer detailLayer);
}
