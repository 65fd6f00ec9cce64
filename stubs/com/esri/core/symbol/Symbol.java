// Stand-in for the mapping SDK (not served on any registry): how a graphic is drawn (colour as an Android ARGB int).
package com.esri.core.symbol;

public abstract class Symbol
{
    int _color;

    Symbol(int color)
    {
        _color = color;
    }
}
