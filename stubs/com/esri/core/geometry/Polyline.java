// Stand-in for the mapping SDK (not served on any registry): a polyline made of paths.
package com.esri.core.geometry;

public class Polyline extends MultiPath
{
    public Polyline()
    {
    }

    @Override
    public Type getType()
    {
        return Type.POLYLINE;
    }

    @Override
    MultiPath create()
    {
        return new Polyline();
    }
}
