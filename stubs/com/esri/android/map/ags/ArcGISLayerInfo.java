// Stand-in for the mapping SDK (not served on any registry): one sublayer listed by a map or feature service.
package com.esri.android.map.ags;

public class ArcGISLayerInfo
{
    private final int _id;
    private final String _name;

    ArcGISLayerInfo(int id, String name)
    {
        _id = id;
        _name = name;
    }

    public int getId()
    {
        return _id;
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
