// Stand-in for the mapping SDK (not served on any registry): queries a layer and answers a FeatureSet (older query API).
// GET {layer url}/query with the query parameters of RestSupport.queryParameters; answer {displayFieldName, fieldAliases, fields, features}.
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.RestSupport;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

public class QueryTask
{
    private final String _url;
    private final UserCredentials _credentials;

    public QueryTask(String url)
    {
        this(url, null);
    }

    public QueryTask(String url, UserCredentials credentials)
    {
        _url = url;
        _credentials = credentials;
    }

    public FeatureSet execute(Query query) throws Exception
    {
        JsonNode answer = RestSupport.get(_url, "/query", RestSupport.queryParameters(query._where, query._geometry, query._inSpatialReference,
                query._outSpatialReference, query._spatialRelationship, query._outFields, query._returnGeometry), _credentials);
        List<Field> fields = RestSupport.fields(answer.get("fields"));
        return new FeatureSet(RestSupport.graphics(answer.get("features")).toArray(new Graphic[0]), fields.toArray(new Field[0]),
                answer.path("displayFieldName").asText(null), RestSupport.fieldAliases(answer, fields));
    }
}
