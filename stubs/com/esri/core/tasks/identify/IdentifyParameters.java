// Stand-in for the mapping SDK (not served on any registry): what an identify on a map service asks for.
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

public class IdentifyParameters
{
    int _tolerance;
    int _dpi = 96;
    int _layerMode;
    int[] _layers;
    Geometry _geometry;
    SpatialReference _spatialReference;
    Envelope _mapExtent;
    int _mapWidth;
    int _mapHeight;

    public IdentifyParameters()
    {
    }

    public void setTolerance(int tolerance) { _tolerance = tolerance; }
    public void setDPI(int dpi) { _dpi = dpi; }
    /** 0 top-most layer, 1 visible layers, 2 all layers. */
    public void setLayerMode(int layerMode) { _layerMode = layerMode; }
    public void setLayers(int[] layers) { _layers = layers; }
    public void setGeometry(Geometry geometry) { _geometry = geometry; }
    public void setSpatialReference(SpatialReference spatialReference) { _spatialReference = spatialReference; }
    public void setMapExtent(Envelope mapExtent) { _mapExtent = mapExtent; }
    public void setMapWidth(int width) { _mapWidth = width; }
    public void setMapHeight(int height) { _mapHeight = height; }
}
