// Stand-in for the mapping SDK (not served on any registry): a marker drawn for points.
package com.esri.core.symbol;

public class SimpleMarkerSymbol extends Symbol
{
    public enum STYLE
    {
        CIRCLE
    }

    final int _size;
    final STYLE _style;
    SimpleLineSymbol _outline;

    public SimpleMarkerSymbol(int color, int size, STYLE style)
    {
        super(color);
        _size = size;
        _style = style;
    }

    public void setOutline(SimpleLineSymbol outline)
    {
        _outline = outline;
    }
}
