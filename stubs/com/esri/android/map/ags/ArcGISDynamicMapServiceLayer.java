// Stand-in for the mapping SDK (not served on any registry): a map service layer. It reads the service's description
// (GET {url}?f=json -> {mapName, spatialReference, fullExtent, layers: [{id, name}]}) and then reports INITIALIZED.
// It draws nothing.
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.RestSupport;
import com.esri.core.io.UserCredentials;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class ArcGISDynamicMapServiceLayer extends Layer
{
    private final String _url;
    private final UserCredentials _credentials;
    private volatile ArcGISLayerInfo[] _layers = new ArcGISLayerInfo[0];

    /** visibleLayers is not used by the stand-in (it draws nothing). */
    public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers, UserCredentials credentials)
    {
        _url = url;
        _credentials = credentials;
        RestSupport.submit(this::load, null);
    }

    public ArcGISLayerInfo[] getLayers()
    {
        return _layers;
    }

    private Void load() throws Exception
    {
        try
        {
            JsonNode info = RestSupport.get(_url, "", null, _credentials);
            _name = info.path("mapName").asText(info.path("serviceDescription").asText(null));
            _spatialReference = RestSupport.spatialReference(info.get("spatialReference"));
            Geometry extent = RestSupport.geometryFromJson(info.get("fullExtent"));
            if (extent instanceof Envelope)
                _fullExtent = (Envelope) extent;
            List<ArcGISLayerInfo> layers = new ArrayList<>();
            for (JsonNode layer : info.path("layers"))
                layers.add(new ArcGISLayerInfo(layer.path("id").asInt(), layer.path("name").asText(null)));
            _layers = layers.toArray(new ArcGISLayerInfo[0]);
            initialized();
            return null;
        }
        catch (Exception e)
        {
            Log.w("MapStandIn", "Map service layer " + _url + " did not initialize", e);
            initializationFailed();
            throw e;
        }
    }
}
