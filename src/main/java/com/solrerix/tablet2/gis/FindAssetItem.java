/*
 * Map search hit that gives the MapCalloutSelector base its attributes, geometry, service id and
 * detail layer through overridden accessors. GetDetailLayer ignores the model and returns the
 * stored layer. ClearsGraphics always returns true.
 */
package com.solrerix.tablet2.gis;

import com.esri.core.geometry.Geometry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.tablet2.gis.ui.MapCalloutSelector;
import com.solrerix.tablet2.gis.ui.MapViewModel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FindAssetItem extends MapCalloutSelector implements Serializable {
    /**
     * Keyed by field alias; FindAssetResult fills it with string values.
     */
    public Map<String,Object> Attributes = new HashMap<String,Object>();
    public Geometry Geometry;
    public String DisplayFieldName;
    public String DisplayValue;
    public int ServiceID;
    public MapServiceDetailLayer DetailLayer;
    private int _graphicsColor;

    @Override
    public Map<String, Object> GetAttributes() {
        return Attributes;
    }

    @Override
    public Geometry GetGeometry() {
        return Geometry;
    }

    @Override
    public Integer GetServiceID() {
        return this.ServiceID;
    }

    @Override
    public MapServiceDetailLayer GetDetailLayer(MapViewModel model){
        return DetailLayer;
    }

    /**
     * Looks the common id up by the layer's alias name, because Attributes keys are aliases.
     * Returns null when the layer is null or the alias is absent.
     */
    @Override
    public Object GetCommonIDFieldFromDetailLayer(MapServiceDetailLayer layer) {
        if(layer == null)
            return null;
        return GetAttributes().get(layer.AliasNameForCommonIdField);
    }

    /**
     * Example: layer name "Hydrants" with value "H-12" gives "Hydrants - H-12"; without a layer,
     * the display field alias is used instead.
     */
    @Override
    public String toString() {
        if(DetailLayer != null)
            return DetailLayer.LayerName + " - " + DisplayValue;
        else
            return DisplayFieldName + " - " + DisplayValue;
    }

    @Override
    public boolean ClearsGraphics() {
        return true;
    }
}
