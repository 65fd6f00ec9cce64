// Stand-in for the mapping SDK (not served on any registry): one layer's features in a local geodatabase, queried in memory.
package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.RestSupport;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.query.QueryParameters;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.function.Predicate;

public class GeodatabaseFeatureTable
{
    private final String _name;
    private final String _displayField;
    private final List<Field> _fields;
    private final List<Graphic> _features;
    private final SpatialReference _spatialReference;

    GeodatabaseFeatureTable(JsonNode table, SpatialReference spatialReference)
    {
        _name = table.path("name").asText(null);
        _displayField = table.path("displayField").asText(null);
        _fields = RestSupport.fields(table.get("fields"));
        _features = RestSupport.graphics(table.get("features"));
        _spatialReference = spatialReference;
    }

    public String getDisplayField()
    {
        return _displayField;
    }

    public String getFeatureServiceLayerName()
    {
        return _name;
    }

    /**
     * Features matching the where clause and intersecting the geometry (taken in the in spatial reference, else the
     * out one), with the out fields, projected into the out spatial reference. Runs in the background.
     */
    public Future<FeatureResult> queryFeatures(QueryParameters parameters, CallbackListener<FeatureResult> callback)
    {
        return RestSupport.submit(() -> query(parameters), callback);
    }

    private FeatureResult query(QueryParameters parameters)
    {
        // The where clause goes through WhereClause, which reads only the forms listed there and
        // throws IllegalArgumentException for anything else, such as functions, while the SDK
        // evaluates it as SQL in the geodatabase.
        Predicate<Map<String, Object>> where = WhereClause.parse(parameters.getWhere());
        SpatialReference outSR = parameters.getOutSpatialReference();
        Geometry filter = parameters.getGeometry();
        SpatialReference filterSR = parameters.getInSpatialReference() != null ? parameters.getInSpatialReference() : outSR;
        if (filter != null)
            filter = GeometryEngine.project(filter, filterSR, _spatialReference);
        String[] outFields = parameters.getOutFields();
        boolean allFields = outFields == null || outFields.length == 0 || (outFields.length == 1 && "*".equals(outFields[0]));

        List<Graphic> found = new ArrayList<>();
        for (Graphic feature : _features)
        {
            if (!where.test(feature.getAttributes()))
                continue;
            // Every geometry filter is tested as an intersection, so a spatial relationship that
            // the SDK can take from QueryParameters is not used here.
            if (filter != null && !RestSupport.intersects(filter, feature.getGeometry()))
                continue;
            Map<String, Object> attributes = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : feature.getAttributes().entrySet())
                if (allFields || contains(outFields, entry.getKey()))
                    attributes.put(entry.getKey(), entry.getValue());
            Geometry geometry = parameters.isReturnGeometry() ? GeometryEngine.project(feature.getGeometry(), _spatialReference, outSR) : null;
            found.add(new Graphic(geometry, null, attributes));
        }
        return new FeatureResult(found, _fields, _displayField);
    }

    private static boolean contains(String[] names, String name)
    {
        for (String n : names)
            if (n.equalsIgnoreCase(name))
                return true;
        return false;
    }
}
