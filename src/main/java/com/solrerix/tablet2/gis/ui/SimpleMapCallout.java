/*
 * Callout that only carries a geometry. GetAttributes, the service ID, the detail layer and the
 * common ID all return null, so callers get no service or layer link from it, and the attributes
 * passed in are kept but not returned.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.core.geometry.Geometry;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;

import java.util.Map;

public class SimpleMapCallout extends MapCalloutSelector {

		public SimpleMapCallout(Geometry geometry, Map<String, Object> attributes){
			_geometry = geometry;
			_attributes = attributes;
		}

		private Geometry _geometry;
		private Map<String, Object> _attributes;

		@Override
		public Geometry GetGeometry(){
			return this._geometry;
		}

		@Override
		public boolean ClearsGraphics(){
			return false;
		}

		@Override
		public Integer GetServiceID(){
			return null;
		}

		@Override
		public MapServiceDetailLayer GetDetailLayer(MapViewModel model){
			return null;
		}

		@Override
		public Map<String, Object> GetAttributes(){

			return null;
		}

		@Override
		public Object GetCommonIDFieldFromDetailLayer(MapServiceDetailLayer detailLayer){
			return null;
		}

	}
