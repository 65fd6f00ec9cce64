// Stand-in for the mapping SDK (not served on any registry): hears a layer's status (sent on the main thread).
package com.esri.android.map.event;

public interface OnStatusChangedListener
{
    enum STATUS
    {
        INITIALIZED, INITIALIZATION_FAILED
    }

    void onStatusChanged(Object source, STATUS status);
}
