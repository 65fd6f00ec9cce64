// Stand-in for the mapping SDK (not served on any registry): units of length by EPSG code (and the degree).
package com.esri.core.geometry;

public class Unit
{
    static final int METER = 9001;
    static final int FOOT = 9002;
    static final int US_SURVEY_MILE = 9035;
    static final int DEGREE = 9102;

    private final int _wkid;
    private final double _metres;

    private Unit(int wkid, double metres)
    {
        _wkid = wkid;
        _metres = metres;
    }

    /** 9001 metre, 9002 foot, 9035 US survey mile, 9102 degree (one degree of arc on the equator). */
    public static Unit create(int wkid)
    {
        switch (wkid)
        {
            case METER:
                return new Unit(wkid, 1.0);
            case FOOT:
                return new Unit(wkid, 0.3048);
            case US_SURVEY_MILE:
                return new Unit(wkid, 5280.0 * 1200.0 / 3937.0);
            case DEGREE:
                return new Unit(wkid, GeometryEngine.EARTH_RADIUS * Math.PI / 180.0);
            default:
                throw new IllegalArgumentException("Unsupported unit " + wkid);
        }
    }

    public static double convertUnits(double value, Unit from, Unit to)
    {
        return value * from._metres / to._metres;
    }

    @Override
    public String toString()
    {
        return "Unit[" + _wkid + "]";
    }
}
