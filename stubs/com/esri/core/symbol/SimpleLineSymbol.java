// Stand-in for the mapping SDK (not served on any registry): a solid line.
package com.esri.core.symbol;

public class SimpleLineSymbol extends Symbol
{
    final float _width;

    public SimpleLineSymbol(int color, float width)
    {
        super(color);
        _width = width;
    }
}
