/*
 * Represents one graphic of an ArcGISFeatureLayer as a map callout entry. It answers the
 * attribute, geometry, display name and detail-layer queries of MapCalloutSelector from the
 * graphic, its layer and the map setup service it came from. The detail layer is searched for and
 * kept after the first hit, and GetCommonIDFieldFromDetailLayer uses a detail layer's
 * CommonIdFieldName to read the matching attribute from the graphic.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IPredicate;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.gis.MapHelper;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.MapSetupService;

import java.util.ArrayList;
import java.util.Map;

public class FeatureLayerMapCallout extends MapCalloutSelector implements IAllowMultiSelect {

	private MapServiceDetailLayer _detailLayer = null;
	private Graphic _graphic;
	private ArcGISFeatureLayer _featureLayer;
	private MapSetupService _mapSetupService;


	public FeatureLayerMapCallout(ArcGISFeatureLayer featureLayer, Graphic graphic, MapSetupService mapSetup) {
		_graphic = graphic;
		_featureLayer = featureLayer;
		_mapSetupService = mapSetup;
	}

	@Override
    public Map<String, Object> GetAttributes() {
		return _graphic.getAttributes();
    }

	@Override
    public Geometry GetGeometry() {
		// The geometry is taken from the graphic that MapHelper.getGraphicFromLayer returns for
		// the layer, not read directly from the stored graphic.
		return MapHelper.getGraphicFromLayer(_featureLayer, _graphic).getGeometry();
    }

	@Override
	public Integer GetServiceID() {
		return _mapSetupService.ServiceId;
	}

	@Override
	public MapServiceDetailLayer GetDetailLayer(MapViewModel viewModel) {
		// Matches in order: LayerIndex against the service layer index, then LayerName, then
		// AssetInventoryDescription against the layer name. The first hit wins; if none match, the
		// search runs again on the next call.
		if (_detailLayer == null) {
			// Read once, so both name-based searches compare against the same value.
			String layerName = _featureLayer.getLayerServiceInfo().getName();

			final FeatureLayerMapCallout self = this;
			ArrayList<MapServiceDetailLayer> detailLayers = _mapSetupService.MapServiceLayerList;

			_detailLayer = (MapServiceDetailLayer) Linq.FirstOrNull(detailLayers, new IPredicate<MapServiceDetailLayer>() {
				@Override
				public boolean Evaluate(MapServiceDetailLayer detailLayer) {
					return HelperMethods.isEqual(detailLayer.LayerIndex, self._featureLayer.getLayerServiceInfo().getId());
				}
			});

			if (_detailLayer == null) {
				_detailLayer = (MapServiceDetailLayer) Linq.FirstOrNull(detailLayers, new IPredicate<MapServiceDetailLayer>() {
					@Override
					public boolean Evaluate(MapServiceDetailLayer detailLayer) {
						return HelperMethods.isEqual(detailLayer.LayerName, layerName);
					}
				});
			}

			if (_detailLayer == null) {
				_detailLayer = (MapServiceDetailLayer) Linq.FirstOrNull(detailLayers, new IPredicate<MapServiceDetailLayer>() {
					@Override
					public boolean Evaluate(MapServiceDetailLayer detailLayer) {
						return HelperMethods.isEqual(detailLayer.AssetInventoryDescription, layerName);
					}
				});
			}

		}

		return _detailLayer;
	}

	@Override
	public String toString() {
		// Example: a layer named "Hydrants" and a display name "H-12" give "Hydrants - H-12".
		return new StringBuilder(_featureLayer.getLayerServiceInfo().getName()).append(" - ").append(this.GetDisplayName()).toString();
	}

	@Override
	public String GetDisplayName() {
		// Uses the value of the layer's display field; a null value shows as an empty string.
		Object displayName = _graphic.getAttributeValue(_featureLayer.getDisplayField());
		if (displayName == null) {
			return "";
		}
		else {
			return displayName.toString();
		}
	}

	@Override
	public Object GetCommonIDFieldFromDetailLayer(MapServiceDetailLayer detailLayer) {
		if (detailLayer == null) {
			return null;
		}
	    Map<String, Object> props = this.GetAttributes();
	    // Returns null if the graphic has no attribute with that name.
	    return props.get(detailLayer.CommonIdFieldName);
	}

	@Override
	public boolean ClearsGraphics() {
		return true;
	}

}
