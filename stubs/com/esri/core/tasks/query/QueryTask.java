// Stand-in for the mapping SDK (not served on any registry): queries a layer of a map or feature service.
// GET {layer url}/query with the query parameters of RestSupport.queryParameters; answer {displayFieldName, fields, features}.
package com.esri.core.tasks.query;

import com.esri.core.geometry.RestSupport;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.Future;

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

    public FeatureResult execute(QueryParameters parameters) throws Exception
    {
        JsonNode answer = RestSupport.get(_url, "/query", RestSupport.queryParameters(parameters.getWhere(), parameters.getGeometry(),
                parameters.getInSpatialReference(), parameters.getOutSpatialReference(), parameters.getSpatialRelationship(),
                parameters.getOutFields(), parameters.isReturnGeometry()), _credentials);
        return new FeatureResult(RestSupport.graphics(answer.get("features")), RestSupport.fields(answer.get("fields")),
                answer.path("displayFieldName").asText(null));
    }

    public Future<FeatureResult> execute(QueryParameters parameters, CallbackListener<FeatureResult> callback)
    {
        return RestSupport.submit(() -> execute(parameters), callback);
    }
}
