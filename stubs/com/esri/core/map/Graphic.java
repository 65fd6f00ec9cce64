// Stand-in for the mapping SDK (not served on any registry): a geometry with a symbol and attributes (kept in order).
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.LinkedHashMap;
import java.util.Map;

public class Graphic implements Feature
{
    private final Geometry _geometry;
    private final Symbol _symbol;
    private final Map<String, Object> _attributes = new LinkedHashMap<>();

    public Graphic(Geometry geometry, Symbol symbol)
    {
        this(geometry, symbol, null);
    }

    public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes)
    {
        _geometry = geometry;
        _symbol = symbol;
        if (attributes != null)
            _attributes.putAll(attributes);
    }

    @Override
    public Geometry getGeometry()
    {
        return _geometry;
    }

    @Override
    public Symbol getSymbol()
    {
        return _symbol;
    }

    @Override
    public Object getAttributeValue(String name)
    {
        return _attributes.get(name);
    }

    @Override
    public Map<String, Object> getAttributes()
    {
        return _attributes;
    }
}
