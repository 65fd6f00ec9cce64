// Stand-in for the mapping SDK (not served on any registry): several symbols drawn one over another.
package com.esri.core.symbol;

import java.util.ArrayList;
import java.util.List;

public class CompositeSymbol extends Symbol
{
    final List<Symbol> _symbols = new ArrayList<>();

    public CompositeSymbol(List<Symbol> symbols)
    {
        super(0);
        _symbols.addAll(symbols);
    }
}
