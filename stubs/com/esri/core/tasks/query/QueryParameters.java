// Stand-in for the mapping SDK (not served on any registry): what a feature query asks for.
package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.SpatialRelationship;

public class QueryParameters
{
    private String _where;
    private Geometry _geometry;
    private SpatialReference _inSpatialReference;
    private SpatialReference _outSpatialReference;
    private SpatialRelationship _spatialRelationship = SpatialRelationship.INTERSECTS;
    private String[] _outFields;
    private boolean _returnGeometry = true;

    public QueryParameters()
    {
    }

    public void setWhere(String where) { _where = where; }
    public void setGeometry(Geometry geometry) { _geometry = geometry; }
    public void setInSpatialReference(SpatialReference spatialReference) { _inSpatialReference = spatialReference; }
    public void setOutSpatialReference(SpatialReference spatialReference) { _outSpatialReference = spatialReference; }
    public void setSpatialRelationship(SpatialRelationship relationship) { _spatialRelationship = relationship; }
    public void setOutFields(String[] outFields) { _outFields = outFields; }
    public void setReturnGeometry(boolean returnGeometry) { _returnGeometry = returnGeometry; }

    // Read by the stand-in's QueryTask and local geodatabase tables.
    public String getWhere() { return _where; }
    public Geometry getGeometry() { return _geometry; }
    public SpatialReference getInSpatialReference() { return _inSpatialReference; }
    public SpatialReference getOutSpatialReference() { return _outSpatialReference; }
    public SpatialRelationship getSpatialRelationship() { return _spatialRelationship; }
    public String[] getOutFields() { return _outFields; }
    public boolean isReturnGeometry() { return _returnGeometry; }
}
