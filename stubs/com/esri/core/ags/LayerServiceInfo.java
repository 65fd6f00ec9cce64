// Stand-in for the mapping SDK (not served on any registry): what a service layer describes about itself.
package com.esri.core.ags;

public class LayerServiceInfo
{
    private final String _name;

    public LayerServiceInfo(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }
}
