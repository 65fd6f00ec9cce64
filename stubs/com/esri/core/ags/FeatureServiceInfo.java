// Stand-in for the mapping SDK (not served on any registry): what a feature service describes about itself.
package com.esri.core.ags;

import com.esri.core.geometry.SpatialReference;

public class FeatureServiceInfo
{
    private final SpatialReference _spatialReference;
    private final int[] _layerIds;

    public FeatureServiceInfo(SpatialReference spatialReference, int[] layerIds)
    {
        _spatialReference = spatialReference;
        _layerIds = layerIds;
    }

    public SpatialReference getSpatialReference()
    {
        return _spatialReference;
    }

    /** Read by the stand-in's GeodatabaseSyncTask. */
    public int[] getLayerIds()
    {
        return _layerIds;
    }
}
