// Stand-in for the mapping SDK (not served on any registry): one feature an identify found.
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Geometry;

import java.util.Map;

public class IdentifyResult
{
    private final int _layerId;
    private final String _layerName;
    private final Object _value;
    private final Map<String, Object> _attributes;
    private final Geometry _geometry;

    IdentifyResult(int layerId, String layerName, Object value, Map<String, Object> attributes, Geometry geometry)
    {
        _layerId = layerId;
        _layerName = layerName;
        _value = value;
        _attributes = attributes;
        _geometry = geometry;
    }

    public int getLayerId() { return _layerId; }
    public String getLayerName() { return _layerName; }
    /** The value of the layer's display field. */
    public Object getValue() { return _value; }
    public Map<String, Object> getAttributes() { return _attributes; }
    public Geometry getGeometry() { return _geometry; }
}
