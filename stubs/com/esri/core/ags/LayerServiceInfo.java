// Stand-in for the mapping SDK (not served on any registry): what a service layer describes about itself.
package com.esri.core.ags;

public class LayerServiceInfo
{
    private final int _id;
    private final String _name;

    public LayerServiceInfo(int id, String name)
    {
        _id = id;
        _name = name;
    }

    public int getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }
}
