// Stand-in for the mapping SDK (not served on any registry): picks a graphic's symbol (by one field's value, else a default).
package com.esri.core.renderer;

import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.util.HashMap;
import java.util.Map;

public class Renderer
{
    private final Symbol _defaultSymbol;
    private final String _field;
    private final Map<String, Symbol> _symbolsByValue = new HashMap<>();

    /** field and symbolsByValue may be null for a single-symbol renderer. */
    public Renderer(Symbol defaultSymbol, String field, Map<String, Symbol> symbolsByValue)
    {
        _defaultSymbol = defaultSymbol;
        _field = field;
        if (symbolsByValue != null)
            _symbolsByValue.putAll(symbolsByValue);
    }

    public Symbol getSymbol(Graphic graphic)
    {
        if (graphic != null && _field != null)
        {
            Object value = graphic.getAttributeValue(_field);
            Symbol symbol = value == null ? null : _symbolsByValue.get(value.toString());
            if (symbol != null)
                return symbol;
        }
        return _defaultSymbol;
    }
}
