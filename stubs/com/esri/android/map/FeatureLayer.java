// Stand-in for the mapping SDK (not served on any registry): a layer showing the features of a local
// geodatabase table. Drawing is not rebuilt.
package com.esri.android.map;

import com.esri.core.geodatabase.GeodatabaseFeatureTable;

public class FeatureLayer extends Layer
{
    public FeatureLayer(GeodatabaseFeatureTable table)
    {
        _name = table.getFeatureServiceLayerName();
        _initialized = true;
    }
}
