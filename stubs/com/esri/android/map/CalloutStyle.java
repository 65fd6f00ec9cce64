// Stand-in for the mapping SDK (not served on any registry): how a callout is placed around its point.
package com.esri.android.map;

public class CalloutStyle
{
    int _anchor;

    public void setAnchor(int anchor)
    {
        _anchor = anchor;
    }
}
