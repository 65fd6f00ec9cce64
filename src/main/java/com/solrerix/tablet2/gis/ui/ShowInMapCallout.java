/*
 * Adapts one feature hit and its optional asset data into a map callout entry. The constructor
 * keeps the first graphic's geometry and the common ID field. The attribute values, common ID and
 * label are all read from that first graphic. The detail layer is found lazily by matching the
 * asset's Url against the service's detail layers, and the attribute map is built once and cached.
 * The graphic colour switches to the completion colour only while editing is reported and the
 * asset is marked complete, and CreateGraphic falls back to a symbol in that colour.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IFunc;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.core.ShowInMapAssetData;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.MapSetupService;

import java.util.HashMap;
import java.util.Map;

	public class ShowInMapCallout extends MapCalloutSelector {

		private MapServiceDetailLayer _detailLayer = null;
		private java.util.HashMap<String, Object> attributes;

		public ShowInMapCallout(SolrerixFeatureInformation featureInformation, ShowInMapAssetData assetData, MapSetupService mapService, int plottedColor, int completionColor, MapViewModel model){
			_featureInformation = featureInformation;
			_assetData = assetData;
			_mapService = mapService;
			_plottedColor = plottedColor;
			_completionColor = completionColor;
			_mapViewModel = model;
			_graphics = featureInformation.Graphics;
			// Geometry and the common ID field are set only when at least one graphic exists; with
			// zero graphics, GetGeometry returns null, and the later reads of _graphics[0] rely on
			// there being one.
			if (_graphics.length != 0) {
				_commonIDField = _featureInformation.CommonIDField;
				_firstGeometry = _graphics[0].getGeometry();
			}
		}
		
		/**
		 * Stays null until SetGraphicID is called.
		 */
		private Integer _graphicID = null;
		public IFunc<Boolean> IsAssetEditing = null;

		private MapViewModel _mapViewModel;

		private int _plottedColor;
		private int _completionColor;

		private SolrerixFeatureInformation _featureInformation;

		private Graphic[] _graphics;
		private Object _commonIDField;
		private Geometry _firstGeometry;
		private ShowInMapAssetData _assetData;

		public ShowInMapAssetData getAssetData(){ return _assetData; }

		private MapSetupService _mapService;

		public Map<String, String> GetAttributeAliases(){
			if(_featureInformation != null)
				return _featureInformation.getAttributeAliases();
			return null;
		}

		@Override
		public Map<String, Object> GetAttributes(){
			// Keys come from the feature information's attribute map, skipping entries whose value
			// is null there, while each stored value is re-read from the first graphic by the same
			// key; later calls return the same cached map.
			if(attributes == null){
				attributes = new HashMap<String, Object>();
				for(Map.Entry<String, Object> entry : _featureInformation.getAttributes().entrySet()){
					if(entry.getValue() != null){
						attributes.put(entry.getKey().toString(), this._graphics[0].getAttributeValue(entry.getKey()));
					}
				}
			}
			return attributes;
		}

		@Override
		public Geometry GetGeometry(){
			return _firstGeometry;
		}

		@Override
		public Integer GetServiceID(){
			return _mapService.ServiceId;
		}

		@Override
		public MapServiceDetailLayer GetDetailLayer(MapViewModel model){
			if (_detailLayer == null) {
				// A null model falls back to the view model given at construction; a null lookup
				// result is not cached, so the search runs again on the next call.
				if(model == null){ model = this._mapViewModel; }
				ShowInMapCallout callout = this;
				// Picks the first detail layer of this service whose Url equals the asset data's
				// Url, compared with HelperMethods.isEqual.
				_detailLayer = Linq.FirstOrNull(model.getDetailLayersForService(_mapService), layer -> HelperMethods.isEqual(layer.Url, callout._assetData.Url));
			}

			return _detailLayer;
		}

		@Override
		public Object GetCommonIDFieldFromDetailLayer(MapServiceDetailLayer detailLayer){
			return this._graphics[0].getAttributeValue(detailLayer.CommonIdFieldName);
		}

		public Integer GetGraphicColor(){
			if (this.getAssetData() == null) { return this._plottedColor; }
			// Example: the editing callback returns true and WorkAssetIsComplete is TRUE, so the
			// result is the completion colour; a null or false flag, or no callback, gives the
			// plotted colour.
			if (this.IsAssetEditing != null && this.IsAssetEditing.Do() && Boolean.TRUE.equals(this.getAssetData().WorkAssetIsComplete)) {
				return this._completionColor;
			}
			return this._plottedColor;
		}

		@Override
		public Integer GetGraphicID(){
			return this._graphicID;
		}

		@Override
		public void SetGraphicID(int graphicID){
			this._graphicID = graphicID;
		}
		
		//Initial spinner item can only be the non-completed asset.
		@Override
		public boolean CanBeInitialSelectedSpinnerItem() {
			if(this.getAssetData() == null) { return true; }
			// A null completion flag counts as not complete, so the item may still be chosen.
			if(this.getAssetData().WorkAssetIsComplete != null){ return !this.getAssetData().WorkAssetIsComplete; }
			return true;
		}

		@Override
		public String toString() {
			// With a matching detail layer the label is "layer name - value"; otherwise the prefix
			// is the feature information's own attribute entry for FieldLabel. In both cases the
			// value is read from the first graphic.
			MapServiceDetailLayer detailLayer = this.GetDetailLayer(null);
			if (detailLayer != null) {
				return detailLayer.LayerName + " - " + this._graphics[0].getAttributeValue(this._assetData.FieldLabel);
			}
			return this._featureInformation.getAttributes().get(_assetData.FieldLabel).toString() + " - " + this._graphics[0].getAttributeValue(_assetData.FieldLabel);
		}

		@Override
		public Graphic CreateGraphic(Symbol symbol, int spatialReference){
			// The plotting symbol is built even when a symbol is supplied, and is used only as the
			// fallback; the new graphic carries no attributes.
			Symbol plottingSymbol = (Symbol) MapActivity.GetPlottingData(GetGraphicColor(), GetGeometry()).second;
			if (symbol == null) { symbol = plottingSymbol; }

			return new Graphic(GetGeometry(), symbol, null);
		}

		@Override
		public boolean ClearsGraphics(){
			return false;
		}

		
	}
