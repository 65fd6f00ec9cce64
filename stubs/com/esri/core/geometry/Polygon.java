// Stand-in for the mapping SDK (not served on any registry): a polygon made of rings (paths).
package com.esri.core.geometry;

public class Polygon extends MultiPath
{
    public Polygon()
    {
    }

    @Override
    public Type getType()
    {
        return Type.POLYGON;
    }

    @Override
    MultiPath create()
    {
        return new Polygon();
    }
}
