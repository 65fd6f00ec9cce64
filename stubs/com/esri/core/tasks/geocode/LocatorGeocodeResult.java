// Stand-in for the mapping SDK (not served on any registry): one address candidate of a search.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;

import java.util.Map;

public class LocatorGeocodeResult
{
    private final String _address;
    private final Point _location;
    private final Map<String, String> _attributes;

    LocatorGeocodeResult(String address, Point location, Map<String, String> attributes)
    {
        _address = address;
        _location = location;
        _attributes = attributes;
    }

    public String getAddress() { return _address; }
    public Point getLocation() { return _location; }
    public Map<String, String> getAttributes() { return _attributes; }
}
