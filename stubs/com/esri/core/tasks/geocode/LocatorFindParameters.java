// Stand-in for the mapping SDK (not served on any registry): what a single-line address search asks for.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;

import java.util.List;

public class LocatorFindParameters
{
    final String _text;
    int _maxLocations;
    List<String> _outFields;
    SpatialReference _outSR;
    Geometry _searchExtent;
    SpatialReference _searchExtentSR;
    String _sourceCountry;

    public LocatorFindParameters(String text)
    {
        _text = text;
    }

    public void setMaxLocations(int maxLocations) { _maxLocations = maxLocations; }
    public void setOutFields(List<String> outFields) { _outFields = outFields; }
    public void setOutSR(SpatialReference outSR) { _outSR = outSR; }
    public void setSourceCountry(String sourceCountry) { _sourceCountry = sourceCountry; }

    public void setSearchExtent(Geometry extent, SpatialReference spatialReference)
    {
        _searchExtent = extent;
        _searchExtentSR = spatialReference;
    }
}
