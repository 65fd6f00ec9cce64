// Stand-in for the mapping SDK (not served on any registry): a local geodatabase, read from the JSON file that
// GeodatabaseSyncTask.generateGeodatabase writes ({spatialReference, tables: [{id, name, displayField, objectIdField,
// geometryType, fields, features}]}).
package com.esri.core.geodatabase;

import com.esri.core.geometry.RestSupport;
import com.esri.core.geometry.SpatialReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Geodatabase
{
    private final String _path;
    private final List<GeodatabaseFeatureTable> _tables = new ArrayList<>();

    /** Reads the file at path; a missing or unreadable file throws UncheckedIOException. */
    public Geodatabase(String path)
    {
        _path = path;
        JsonNode file;
        try
        {
            file = RestSupport.MAPPER.readTree(new File(path));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot open geodatabase " + path, e);
        }
        SpatialReference spatialReference = RestSupport.spatialReference(file.get("spatialReference"));
        for (JsonNode table : file.path("tables"))
            _tables.add(new GeodatabaseFeatureTable(table, spatialReference));
    }

    public String getPath()
    {
        return _path;
    }

    public List<GeodatabaseFeatureTable> getGeodatabaseTables()
    {
        return Collections.unmodifiableList(_tables);
    }
}
