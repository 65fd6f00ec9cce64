// Stand-in for the mapping SDK (not served on any registry): a spatial reference known by its well-known id.
package com.esri.core.geometry;

public class SpatialReference
{
    public static final int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102100;

    private final int _wkid;

    private SpatialReference(int wkid)
    {
        _wkid = wkid;
    }

    public static SpatialReference create(int wkid)
    {
        return new SpatialReference(wkid);
    }

    public int getID()
    {
        return _wkid;
    }

    /** Degrees for WGS84 (4326), metres otherwise. */
    public Unit getUnit()
    {
        // Every wkid other than 4326 gets metres here, even a foot-based or other geographic
        // system, whereas the SDK gives each system its own unit.
        return Unit.create(isWgs84() ? Unit.DEGREE : Unit.METER);
    }

    boolean isWgs84()
    {
        return _wkid == 4326;
    }

    boolean isWebMercator()
    {
        return _wkid == 102100 || _wkid == 3857 || _wkid == 102113 || _wkid == 900913;
    }

    boolean sameAs(SpatialReference other)
    {
        return other != null && (other._wkid == _wkid || (isWebMercator() && other.isWebMercator()));
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof SpatialReference && ((SpatialReference) other)._wkid == _wkid;
    }

    @Override
    public int hashCode()
    {
        return _wkid;
    }

    @Override
    public String toString()
    {
        return "SpatialReference[" + _wkid + "]";
    }
}
