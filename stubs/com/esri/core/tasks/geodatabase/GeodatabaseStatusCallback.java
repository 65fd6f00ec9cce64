// Stand-in for the mapping SDK (not served on any registry): hears the progress of a geodatabase generation.
package com.esri.core.tasks.geodatabase;

public interface GeodatabaseStatusCallback
{
    void statusUpdated(GeodatabaseStatusInfo status);
}
