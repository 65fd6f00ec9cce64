/*
 * Wraps one identify result from a map service as a selectable callout item. Geometry, attributes
 * and the display value come straight from the result. The detail layer is resolved lazily against
 * the view model's layers for that service, and the common ID is then read from the attributes
 * under that layer's AliasNameForCommonIdField. Selecting this item clears existing graphics.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.core.geometry.Geometry;
import com.esri.core.tasks.identify.IdentifyResult;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IPredicate;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.MapSetupService;

import java.util.ArrayList;
import java.util.Map;

public class IdentifyResultListItem extends MapCalloutSelector implements IAllowMultiSelect {
	public IdentifyResult Result;
	public MapSetupService MapService;
	/**
	 * Cached detail layer; it stays null until a lookup finds a match.
	 */
	private MapServiceDetailLayer _detailLayer = null;
	
	public IdentifyResultListItem(MapSetupService mapService, IdentifyResult result) {
		Result = result;
		MapService = mapService;
	}

	@Override
	public Geometry GetGeometry() {
		return Result.getGeometry();
	}

	@Override
	public Integer GetServiceID() {
		return MapService.ServiceId;
	}

	@Override
	public Map<String, Object> GetAttributes() {
		return Result.getAttributes();
	}

	@Override
	public MapServiceDetailLayer GetDetailLayer(MapViewModel viewModel) {
		// Only a non-null match is cached, so a failed lookup repeats on every call. Once a layer
		// is cached, later calls ignore the viewModel argument.
		if (_detailLayer == null) {
			// the layer name from the identify result
			final String resultLayerName = Result.getLayerName();

			// match the detail layer by index, then by name, then by asset inventory description
			ArrayList<MapServiceDetailLayer> linqable = viewModel.getDetailLayersForService(MapService);
			// A match on index wins. For example, a result with layer id 3 takes the layer whose
			// LayerIndex is 3, even if another layer's name equals the result's layer name.
			MapServiceDetailLayer layer = Linq.FirstOrNull(linqable, new IPredicate<MapServiceDetailLayer>() {
					@Override public boolean Evaluate(MapServiceDetailLayer self) {
						return HelperMethods.isEqual(self.LayerIndex, Result.getLayerId());
					}
				});
			layer = layer != null ? layer : Linq.FirstOrNull(linqable, new IPredicate<MapServiceDetailLayer>() {
				@Override public boolean Evaluate(MapServiceDetailLayer self) {
					return HelperMethods.isEqual(self.LayerName, resultLayerName);
				}
			});
			layer = layer != null ? layer : Linq.FirstOrNull(linqable, new IPredicate<MapServiceDetailLayer>() {
				@Override public boolean Evaluate(MapServiceDetailLayer self) {
					return HelperMethods.isEqual(self.AssetInventoryDescription, resultLayerName);
				}
			});

			_detailLayer = layer;
		}

		return _detailLayer;
	}
	
	@Override
	public String GetDisplayName() {
		// the display name of a result is its value
		return (Result.getValue() != null) ? Result.getValue().toString() : "";
	}

	@Override
	public Object GetCommonIDFieldFromDetailLayer(MapServiceDetailLayer detailLayer) {
		// A null detail layer yields null instead of a lookup, so an unresolved GetDetailLayer
		// result can be passed straight in.
		if (detailLayer == null) {
			return null;
		}

		return GetAttributes().get(detailLayer.AliasNameForCommonIdField);
	}
	
	@Override
	public String toString() {
		if ( Result.getLayerName() != null )
			return Result.getLayerName() + " - " + GetDisplayName();
		else
			return Result.getLayerName() + " - " + GetDisplayName();
	}
	
	@Override
	public boolean ClearsGraphics() {
		return true;
	}
}
