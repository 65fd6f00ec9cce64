// Stand-in for the mapping SDK (not served on any registry): a solid fill with an optional outline.
package com.esri.core.symbol;

public class SimpleFillSymbol extends Symbol
{
    SimpleLineSymbol _outline;

    public SimpleFillSymbol(int color)
    {
        super(color);
    }

    /** alpha 0 (clear) to 255 (opaque). */
    public void setAlpha(int alpha)
    {
        _color = (_color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public void setOutline(SimpleLineSymbol outline)
    {
        _outline = outline;
    }
}
