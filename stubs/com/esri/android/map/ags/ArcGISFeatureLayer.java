// Stand-in for the mapping SDK (not served on any registry): a feature service layer. It reads the layer's description
// (GET {url}?f=json -> {id, name, displayField, objectIdField, geometryType, capabilities, extent, fields, types,
// templates, drawingInfo}) and then reports INITIALIZED. Selections query GET {url}/query and are held as graphics;
// edits go to POST {url}/applyEdits. It draws nothing.
package com.esri.android.map.ags;

import android.graphics.Color;
import android.util.Log;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.ags.LayerServiceCapabilities;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.RestSupport;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.ags.query.Query;
import com.esri.core.tasks.ags.query.QueryTask;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ArcGISFeatureLayer extends GraphicsLayer
{
    /**
     * The SDK's MODE also offers SNAPSHOT and SELECTION, but this stub has only ONDEMAND.
     */
    public enum MODE
    {
        ONDEMAND
    }

    /**
     * The SDK's SELECTION_METHOD also has ADD and SUBTRACT. With only NEW here, every
     * selectFeatures call replaces the whole selection.
     */
    public enum SELECTION_METHOD
    {
        NEW
    }

    private final String _url;
    private final UserCredentials _credentials;
    private final List<Integer> _selection = new ArrayList<>();
    private volatile String _displayField;
    private volatile String _objectIdField;
    private volatile Field[] _fields = new Field[0];
    private volatile FeatureType[] _types = new FeatureType[0];
    private volatile FeatureTemplate[] _templates = new FeatureTemplate[0];
    private volatile LayerServiceCapabilities _capabilities = new LayerServiceCapabilities("");
    private volatile Renderer _renderer = new Renderer(null, null, null);
    private volatile Geometry.Type _geometryType;

    public ArcGISFeatureLayer(String url, MODE mode)
    {
        this(url, mode, null);
    }

    /** The layer id is the URL's last part until the description says otherwise. mode is not used by the stand-in. */
    public ArcGISFeatureLayer(String url, MODE mode, UserCredentials credentials)
    {
        _url = url;
        _credentials = credentials;
        _initialized = false;
        String last = url.replaceAll("/+$", "");
        last = last.substring(last.lastIndexOf('/') + 1);
        if (last.matches("\\d+"))
            _id = Long.parseLong(last);
        RestSupport.submit(this::load, null);
    }

    public LayerServiceCapabilities getCapabilities() { return _capabilities; }
    /**
     * This is built afresh from only the id and name on each call, whereas the SDK's
     * LayerServiceInfo carries the service's full layer description.
     */
    public LayerServiceInfo getLayerServiceInfo() { return new LayerServiceInfo((int) _id, _name); }
    public FeatureTemplate[] getTemplates() { return _templates; }
    public FeatureType[] getTypes() { return _types; }
    public Field[] getFields() { return _fields; }
    public Renderer getRenderer() { return _renderer; }
    public String getDisplayField() { return _displayField; }
    public String getObjectIdField() { return _objectIdField; }

    /** From the description's geometryType; null before initialization or when unknown. */
    public Geometry.Type getGeometryType() { return _geometryType; }

    /** null when the layer has no such field. */
    public Field getField(String name)
    {
        for (Field field : _fields)
            if (field.getName().equals(name))
                return field;
        return null;
    }

    /** A new graphic (no symbol) with the template's attributes. */
    public Graphic createFeatureWithTemplate(FeatureTemplate template, Geometry geometry)
    {
        return new Graphic(geometry, null, template == null ? null : template.getPrototype());
    }

    /** Queries the layer; the features found replace the selection (held as graphics of this layer). */
    public void selectFeatures(Query query, SELECTION_METHOD method, CallbackListener<FeatureSet> callback)
    {
        RestSupport.submit(() -> {
            FeatureSet found = new QueryTask(_url, _credentials).execute(query);
            synchronized (this)
            {
                clearSelection();
                for (Graphic graphic : found.getGraphics())
                    _selection.add(addGraphic(graphic));
            }
            return found;
        }, callback);
    }

    public synchronized void clearSelection()
    {
        for (int id : _selection)
            removeGraphic(id);
        _selection.clear();
    }

    /**
     * POST {url}/applyEdits with adds and updates as feature JSON arrays and deletes as comma-separated object ids;
     * answer {addResults, updateResults, deleteResults: [{objectId, success, error: {code, description}}]}.
     * The callback gets three arrays: add, delete and update results, in the order of the arguments.
     */
    public void applyEdits(Graphic[] adds, Graphic[] deletes, Graphic[] updates, CallbackListener<FeatureEditResult[][]> callback)
    {
        RestSupport.submit(() -> {
            SpatialReference spatialReference = displaySpatialReference();
            Map<String, String> params = new LinkedHashMap<>();
            if (adds != null)
                params.put("adds", features(adds, spatialReference));
            if (updates != null)
                params.put("updates", features(updates, spatialReference));
            if (deletes != null)
            {
                StringBuilder ids = new StringBuilder();
                for (Graphic graphic : deletes)
                    ids.append(ids.length() == 0 ? "" : ",").append(graphic.getAttributeValue(_objectIdField));
                params.put("deletes", ids.toString());
            }
            JsonNode answer = RestSupport.post(_url, "/applyEdits", params, _credentials);
            return new FeatureEditResult[][] { results(answer.get("addResults")), results(answer.get("deleteResults")), results(answer.get("updateResults")) };
        }, callback);
    }

    private static String features(Graphic[] graphics, SpatialReference spatialReference)
    {
        ArrayNode array = RestSupport.MAPPER.createArrayNode();
        for (Graphic graphic : graphics)
            array.add(RestSupport.toJson(graphic, spatialReference));
        return array.toString();
    }

    private static FeatureEditResult[] results(JsonNode results)
    {
        List<FeatureEditResult> list = new ArrayList<>();
        if (results != null)
            for (JsonNode r : results)
            {
                JsonNode error = r.get("error");
                list.add(new FeatureEditResult(r.path("success").asBoolean(false), error == null || error.isNull() ? null
                        : new EsriServiceException(error.path("code").asInt(0), error.path("description").asText(error.path("message").asText("")))));
            }
        return list.toArray(new FeatureEditResult[0]);
    }

    private Void load() throws Exception
    {
        try
        {
            JsonNode info = RestSupport.get(_url, "", null, _credentials);
            _name = info.path("name").asText(null);
            if (info.path("id").isNumber())
                _id = info.get("id").asLong();
            List<Field> fields = RestSupport.fields(info.get("fields"));
            _fields = fields.toArray(new Field[0]);
            _displayField = info.path("displayField").asText(null);
            _objectIdField = info.path("objectIdField").asText(null);
            for (Field field : fields)
                if (_objectIdField == null && field.getFieldType() == 70)
                    _objectIdField = field.getName();
            _templates = templates(info.get("templates"));
            List<FeatureType> types = new ArrayList<>();
            for (JsonNode type : info.path("types"))
                types.add(new FeatureType(templates(type.get("templates"))));
            _types = types.toArray(new FeatureType[0]);
            _capabilities = new LayerServiceCapabilities(info.path("capabilities").asText(""));
            String geometryType = info.path("geometryType").asText("");
            _renderer = renderer(info.path("drawingInfo").path("renderer"), geometryType);
            for (Geometry.Type type : Geometry.Type.values())
                if (geometryType.equalsIgnoreCase("esriGeometry" + type.name()))
                    _geometryType = type;
            Geometry extent = RestSupport.geometryFromJson(info.get("extent"));
            if (extent instanceof Envelope)
                _fullExtent = (Envelope) extent;
            _spatialReference = RestSupport.spatialReference(info.path("extent").get("spatialReference"));
            initialized();
            return null;
        }
        catch (Exception e)
        {
            Log.w("MapStandIn", "Feature layer " + _url + " did not initialize", e);
            initializationFailed();
            throw e;
        }
    }

    /** [{name, description, drawingTool, prototype: {attributes}}]. */
    private static FeatureTemplate[] templates(JsonNode templates)
    {
        List<FeatureTemplate> result = new ArrayList<>();
        if (templates != null)
            for (JsonNode t : templates)
            {
                FeatureTemplate.DRAWING_TOOL tool;
                switch (t.path("drawingTool").asText(""))
                {
                    case "esriFeatureEditToolPoint": tool = FeatureTemplate.DRAWING_TOOL.POINT; break;
                    case "esriFeatureEditToolLine": tool = FeatureTemplate.DRAWING_TOOL.LINE; break;
                    case "esriFeatureEditToolPolygon": tool = FeatureTemplate.DRAWING_TOOL.POLYGON; break;
                    case "esriFeatureEditToolFreehand": tool = FeatureTemplate.DRAWING_TOOL.FREEHAND; break;
                    default: tool = FeatureTemplate.DRAWING_TOOL.NONE; break;
                }
                result.add(new FeatureTemplate(t.path("name").asText(null), t.path("description").asText(null),
                        RestSupport.attributes(t.path("prototype").get("attributes")), tool));
            }
        return result.toArray(new FeatureTemplate[0]);
    }

    /** A "simple" or "uniqueValue" renderer; without one, a grey symbol that fits the geometry type. */
    private static Renderer renderer(JsonNode renderer, String geometryType)
    {
        Symbol fallback;
        if (geometryType.endsWith("Polygon"))
            fallback = new SimpleFillSymbol(Color.GRAY);
        else if (geometryType.endsWith("Polyline"))
            fallback = new SimpleLineSymbol(Color.GRAY, 2);
        else
            fallback = new SimpleMarkerSymbol(Color.GRAY, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
        // Only simple and uniqueValue renderers are read. Any other type, such as classBreaks,
        // which the SDK reads, ends in the single-symbol branch and, lacking a symbol key, gets
        // the grey fallback.
        if ("uniqueValue".equals(renderer.path("type").asText()))
        {
            Map<String, Symbol> byValue = new HashMap<>();
            for (JsonNode info : renderer.path("uniqueValueInfos"))
                byValue.put(info.path("value").asText(), symbol(info.get("symbol"), fallback));
            return new Renderer(symbol(renderer.get("defaultSymbol"), fallback), renderer.path("field1").asText(null), byValue);
        }
        return new Renderer(symbol(renderer.get("symbol"), fallback), null, null);
    }

    /** {type: esriSMS | esriSLS | esriSFS, color: [r, g, b, a], size, width, outline}. */
    private static Symbol symbol(JsonNode symbol, Symbol fallback)
    {
        if (symbol == null || !symbol.isObject())
            return fallback;
        int color = color(symbol.get("color"));
        // Only simple marker, line and fill symbols are built. Picture, text and other symbol
        // types become the grey fallback, whereas the SDK turns them into their own symbol
        // classes.
        switch (symbol.path("type").asText())
        {
            case "esriSLS":
                return new SimpleLineSymbol(color, (float) symbol.path("width").asDouble(1));
            case "esriSFS":
                SimpleFillSymbol fill = new SimpleFillSymbol(color);
                if (symbol.path("outline").isObject())
                    fill.setOutline(new SimpleLineSymbol(color(symbol.get("outline").get("color")), (float) symbol.get("outline").path("width").asDouble(1)));
                return fill;
            case "esriSMS":
                // The marker is always a circle and the JSON style of lines is never read, whereas
                // the SDK takes the style given in the symbol JSON.
                SimpleMarkerSymbol marker = new SimpleMarkerSymbol(color, symbol.path("size").asInt(8), SimpleMarkerSymbol.STYLE.CIRCLE);
                if (symbol.path("outline").isObject())
                    marker.setOutline(new SimpleLineSymbol(color(symbol.get("outline").get("color")), (float) symbol.get("outline").path("width").asDouble(1)));
                return marker;
            default:
                return fallback;
        }
    }

    private static int color(JsonNode rgba)
    {
        if (rgba == null || !rgba.isArray() || rgba.size() < 3)
            return Color.GRAY;
        return Color.argb(rgba.path(3).asInt(255), rgba.path(0).asInt(), rgba.path(1).asInt(), rgba.path(2).asInt());
    }
}
