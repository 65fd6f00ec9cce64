// Stand-in for the mapping SDK (not served on any registry): what a feature query asks for (older query API).
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.SpatialRelationship;

public class Query
{
    String _where;
    Geometry _geometry;
    SpatialReference _inSpatialReference;
    SpatialReference _outSpatialReference;
    SpatialRelationship _spatialRelationship = SpatialRelationship.INTERSECTS;
    String[] _outFields;
    boolean _returnGeometry = true;
    private long[] _objectIds;

    public Query()
    {
    }

    public void setWhere(String where) { _where = where; }
    public void setGeometry(Geometry geometry) { _geometry = geometry; }
    public void setInSpatialReference(SpatialReference spatialReference) { _inSpatialReference = spatialReference; }
    public void setOutSpatialReference(SpatialReference spatialReference) { _outSpatialReference = spatialReference; }
    public void setSpatialRelationship(SpatialRelationship relationship) { _spatialRelationship = relationship; }
    public void setOutFields(String[] outFields) { _outFields = outFields; }
    public void setReturnGeometry(boolean returnGeometry) { _returnGeometry = returnGeometry; }

    /** The object ids the query is limited to; null when it is not. */
    public long[] getObjectIdsInLong()
    {
        return _objectIds;
    }
}
