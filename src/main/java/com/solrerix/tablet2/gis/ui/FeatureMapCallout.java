/*
 * Adapts a map feature to the callout selector contract. Attributes and the common ID come from
 * the wrapped feature, the geometry is captured once at construction, and the detail layer is
 * whatever the caller passed in. The common ID is read through the detail layer's
 * CommonIdFieldName, and selecting this callout leaves existing graphics in place.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.res.Resources;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Feature;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.MapSetupService;

import java.util.Map;

public class FeatureMapCallout extends MapCalloutSelector {
	private Feature _feature;
	private MapSetupService _mapService;
	private MapServiceDetailLayer _detailLayer = null;
	/**
	 * Read only by toString; the constructor never sets it, so callers assign it after
	 * construction.
	 */
	public String DisplayFieldName;
	public Geometry Geometry;

	public FeatureMapCallout(Feature feature, MapSetupService mapService, MapServiceDetailLayer detailLayer) {
		_feature = feature;
		_mapService = mapService;
		_detailLayer = detailLayer;
		Geometry = feature.getGeometry();
	}

	@Override
	public Map<String, Object> GetAttributes() {
		return _feature.getAttributes();
	}

	@Override
	public Geometry GetGeometry() {
		return Geometry;
	}

	@Override
	public Integer GetServiceID() {
		return _mapService.AutoNumber;
	}

	@Override
	public MapServiceDetailLayer GetDetailLayer(MapViewModel viewModel) {
		if ( _detailLayer == null) {
			// Throws rather than returning null; the view model argument is not used.
			throw new Resources.NotFoundException("detail layer wasn't provided");
		}
		return _detailLayer;
	}

	@Override
	public Object GetCommonIDFieldFromDetailLayer(MapServiceDetailLayer detailLayer) {
		return _feature.getAttributeValue(detailLayer.CommonIdFieldName);
	}
	
	@Override
	public String toString() {
		if ( _detailLayer != null )
			return _detailLayer.LayerName + " - " + String.valueOf(GetAttributes().get(DisplayFieldName));
		else
			return DisplayFieldName + " - " + String.valueOf(GetAttributes().get(DisplayFieldName));
	}
	
	@Override
	public boolean ClearsGraphics() {
		return false;
	}
}
