// Stand-in for the mapping SDK (not served on any registry): makes a local geodatabase (a JSON file) from a feature service.
// fetchFeatureServiceInfo: GET {url}?f=json -> {spatialReference, layers: [{id, name}]}.
// generateGeodatabase: POST {url}/createReplica (layers, geometry, geometryType, inSR, outSR, ...) -> {layers: [{id, features}]},
//   then GET {url}/{id}?f=json per layer -> {name, displayField, objectIdField, geometryType, fields}.
package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geometry.RestSupport;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class GeodatabaseSyncTask
{
    private final String _url;
    private final UserCredentials _credentials;

    public GeodatabaseSyncTask(String url, UserCredentials credentials)
    {
        _url = url;
        _credentials = credentials;
    }

    public FeatureServiceInfo fetchFeatureServiceInfo() throws Exception
    {
        JsonNode answer = RestSupport.get(_url, "", null, _credentials);
        List<Integer> ids = new ArrayList<>();
        for (JsonNode layer : answer.path("layers"))
            ids.add(layer.path("id").asInt());
        SpatialReference spatialReference = RestSupport.spatialReference(answer.get("spatialReference"));
        if (spatialReference == null)
            spatialReference = RestSupport.spatialReference(answer.path("fullExtent").get("spatialReference"));
        return new FeatureServiceInfo(spatialReference, ids.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Writes the layers' features inside the parameters' extent to path and answers path. option is not used by
     * the stand-in. statusCallback hears COMPLETED once the file is written.
     */
    public Future<String> generateGeodatabase(GenerateGeodatabaseParameters parameters, String path, boolean option,
            GeodatabaseStatusCallback statusCallback, CallbackListener<String> callback)
    {
        // Unlike the SDK, which builds a SQLite runtime geodatabase from an asynchronous replica
        // job, this stub asks the service for a synchronous JSON replica with syncModel none and
        // writes it out as one plain JSON file.
        return RestSupport.submit(() -> {
            StringBuilder layers = new StringBuilder();
            for (int id : parameters._layerIds)
                layers.append(layers.length() == 0 ? "" : ",").append(id);
            Map<String, String> params = new LinkedHashMap<>();
            params.put("replicaName", new File(path).getName());
            params.put("layers", layers.toString());
            if (parameters._extent != null)
            {
                params.put("geometry", RestSupport.toJson(parameters._extent, parameters._inSpatialRef).toString());
                params.put("geometryType", RestSupport.geometryType(parameters._extent));
            }
            if (parameters._inSpatialRef != null)
                params.put("inSR", String.valueOf(parameters._inSpatialRef.getID()));
            if (parameters._outSpatialRef != null)
                params.put("outSR", String.valueOf(parameters._outSpatialRef.getID()));
            params.put("returnAttachments", "false");
            params.put("syncModel", "none");
            params.put("dataFormat", "json");
            params.put("async", "false");
            JsonNode replica = RestSupport.post(_url, "/createReplica", params, _credentials);

            SpatialReference spatialReference = RestSupport.spatialReference(replica.get("spatialReference"));
            if (spatialReference == null)
                spatialReference = parameters._outSpatialRef;
            ObjectNode file = RestSupport.MAPPER.createObjectNode();
            if (spatialReference != null)
                file.set("spatialReference", RestSupport.toJson(spatialReference));
            ArrayNode tables = file.putArray("tables");
            for (JsonNode layer : replica.path("layers"))
            {
                int id = layer.path("id").asInt();
                JsonNode info = RestSupport.get(_url, "/" + id, null, _credentials);
                ObjectNode table = tables.addObject();
                table.put("id", id);
                table.put("name", info.path("name").asText(""));
                table.put("displayField", info.path("displayField").asText(""));
                table.put("objectIdField", info.path("objectIdField").asText(""));
                table.put("geometryType", info.path("geometryType").asText(""));
                table.set("fields", info.path("fields").isArray() ? info.get("fields") : RestSupport.MAPPER.createArrayNode());
                table.set("features", layer.path("features").isArray() ? layer.get("features") : RestSupport.MAPPER.createArrayNode());
            }
            File target = new File(path);
            if (target.getParentFile() != null)
                target.getParentFile().mkdirs();
            RestSupport.MAPPER.writeValue(target, file);
            // The SDK reports its job's progress through several status updates, while this stub
            // reports only the final one.
            if (statusCallback != null)
                statusCallback.statusUpdated(new GeodatabaseStatusInfo(GeodatabaseStatusInfo.Status.COMPLETED));
            return path;
        }, callback);
    }
}
