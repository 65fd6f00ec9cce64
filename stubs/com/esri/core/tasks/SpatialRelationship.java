// Stand-in for the mapping SDK (not served on any registry): how a query geometry must relate to the features found.
package com.esri.core.tasks;

public enum SpatialRelationship
{
    INTERSECTS
}
