// Stand-in for the mapping SDK (not served on any registry): hears a single tap on the map, in screen pixels.
package com.esri.android.map.event;

public interface OnSingleTapListener
{
    void onSingleTap(float x, float y);
}
