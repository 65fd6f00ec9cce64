// Stand-in for the mapping SDK (not served on any registry): a feature (geometry, symbol, attributes).
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.Map;

public interface Feature
{
    Geometry getGeometry();

    Symbol getSymbol();

    Object getAttributeValue(String name);

    Map<String, Object> getAttributes();
}
