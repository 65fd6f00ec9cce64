/*
 * Exposes a spatial reference and zooms to a given envelope.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

public interface IZoomToExtent {
	SpatialReference GetSpatialReference();
	void ZoomToExtent(Envelope extentToZoomTo);
}
