// Stand-in for the mapping SDK (not served on any registry): which layers and extent a local geodatabase is made of.
package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

public class GenerateGeodatabaseParameters
{
    final int[] _layerIds;
    final Geometry _extent;
    final SpatialReference _inSpatialRef;
    SpatialReference _outSpatialRef;

    /** All layers of the service, clipped to extent (given in inSpatialRef). */
    public GenerateGeodatabaseParameters(FeatureServiceInfo serviceInfo, Geometry extent, SpatialReference inSpatialRef)
    {
        _layerIds = serviceInfo.getLayerIds();
        _extent = extent;
        _inSpatialRef = inSpatialRef;
        _outSpatialRef = inSpatialRef;
    }

    public void setOutSpatialRef(SpatialReference outSpatialRef)
    {
        _outSpatialRef = outSpatialRef;
    }
}
