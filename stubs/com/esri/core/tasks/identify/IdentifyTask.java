// Stand-in for the mapping SDK (not served on any registry): identifies features of a map service around a geometry.
// GET {map service url}/identify with geometry, geometryType, sr, tolerance, mapExtent, imageDisplay, layers,
// returnGeometry; answer {results: [{layerId, layerName, value, displayFieldName, attributes, geometry}]}.
package com.esri.core.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.RestSupport;
import com.esri.core.io.UserCredentials;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IdentifyTask
{
    private static final String[] LAYER_MODES = { "top", "visible", "all" };

    private final String _url;
    private final UserCredentials _credentials;

    public IdentifyTask(String url)
    {
        this(url, null);
    }

    public IdentifyTask(String url, UserCredentials credentials)
    {
        _url = url;
        _credentials = credentials;
    }

    public IdentifyResult[] execute(IdentifyParameters parameters) throws Exception
    {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("geometry", RestSupport.toJson(parameters._geometry, parameters._spatialReference).toString());
        params.put("geometryType", RestSupport.geometryType(parameters._geometry));
        if (parameters._spatialReference != null)
            params.put("sr", String.valueOf(parameters._spatialReference.getID()));
        params.put("tolerance", String.valueOf(parameters._tolerance));
        Envelope extent = parameters._mapExtent;
        if (extent != null)
            params.put("mapExtent", extent.getXMin() + "," + extent.getYMin() + "," + extent.getXMax() + "," + extent.getYMax());
        params.put("imageDisplay", parameters._mapWidth + "," + parameters._mapHeight + "," + parameters._dpi);
        String layers = LAYER_MODES[Math.max(0, Math.min(2, parameters._layerMode))];
        if (parameters._layers != null && parameters._layers.length > 0)
        {
            StringBuilder ids = new StringBuilder();
            for (int id : parameters._layers)
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            layers += ":" + ids;
        }
        params.put("layers", layers);
        params.put("returnGeometry", "true");

        JsonNode answer = RestSupport.get(_url, "/identify", params, _credentials);
        List<IdentifyResult> results = new ArrayList<>();
        for (JsonNode r : answer.path("results"))
        {
            JsonNode value = r.get("value");
            results.add(new IdentifyResult(r.path("layerId").asInt(), r.path("layerName").asText(null),
                    value == null || value.isNull() ? null : value.isTextual() ? value.textValue() : value.toString(),
                    RestSupport.attributes(r.get("attributes")), RestSupport.geometryFromJson(r.get("geometry"))));
        }
        return results.toArray(new IdentifyResult[0]);
    }
}
