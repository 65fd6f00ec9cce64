// Stand-in for the mapping SDK (not served on any registry): the one helper of the stand-in's server clients. It sends
// requests to the back-end stand-in (system property stub.server, default http://127.0.0.1:8089) with the service URL's
// path kept, turns JSON into geometries, graphics and fields and back, and runs calls in the background. It sits in the
// geometry package because the JSON form of paths, rings and multipoints needs their package-private vertex lists.
package com.esri.core.geometry;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.SpatialRelationship;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public final class RestSupport
{
    public static final String SERVER_PROPERTY = "stub.server";
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8089";
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String[] FIELD_TYPES = { "SmallInteger", "Integer", "Single", "Double", "Date", "String", "OID",
            "Geometry", "Blob", "Raster", "GUID", "GlobalID", "XML" };
    private static final Map<UserCredentials, String> TOKENS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadPoolExecutor EXECUTOR = (ThreadPoolExecutor) Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "map-service-call");
        thread.setDaemon(true);
        return thread;
    });

    private RestSupport()
    {
    }

    // ---- HTTP ----

    /** Replaces scheme, host and port of serviceUrl with the back-end stand-in's address; path and query stay. */
    public static String rewrite(String serviceUrl)
    {
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        if (server.endsWith("/"))
            server = server.substring(0, server.length() - 1);
        String url = serviceUrl.trim();
        int scheme = url.indexOf("://");
        if (scheme >= 0)
        {
            int path = url.indexOf('/', scheme + 3);
            url = path < 0 ? "" : url.substring(path);
        }
        if (!url.isEmpty() && !url.startsWith("/"))
            url = "/" + url;
        return server + url.replace(" ", "%20");
    }

    /** GET serviceUrl + suffix with f=json, params and (with credentials) a token, as a query string. */
    public static JsonNode get(String serviceUrl, String suffix, Map<String, String> params, UserCredentials credentials) throws Exception
    {
        return request("GET", withSuffix(serviceUrl, suffix), parameters(params, credentials));
    }

    /** POST serviceUrl + suffix with f=json, params and (with credentials) a token, as a form. */
    public static JsonNode post(String serviceUrl, String suffix, Map<String, String> params, UserCredentials credentials) throws Exception
    {
        return request("POST", withSuffix(serviceUrl, suffix), parameters(params, credentials));
    }

    /** True when no call runs in the background (tests wait for this before they end). */
    public static boolean idle()
    {
        return EXECUTOR.getActiveCount() == 0;
    }

    /** Runs work on a background thread; the listener (may be null) hears the result or the error. */
    public static <T> Future<T> submit(Callable<T> work, CallbackListener<T> listener)
    {
        return EXECUTOR.submit(() -> {
            T result;
            try
            {
                result = work.call();
            }
            catch (Exception e)
            {
                if (listener != null)
                    listener.onError(e);
                throw e;
            }
            if (listener != null)
                listener.onCallback(result);
            return result;
        });
    }

    private static String withSuffix(String serviceUrl, String suffix)
    {
        if (suffix == null || suffix.isEmpty())
            return serviceUrl;
        int query = serviceUrl.indexOf('?');
        String path = query < 0 ? serviceUrl : serviceUrl.substring(0, query);
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path + suffix + (query < 0 ? "" : serviceUrl.substring(query));
    }

    private static Map<String, String> parameters(Map<String, String> params, UserCredentials credentials) throws Exception
    {
        Map<String, String> all = new LinkedHashMap<>();
        all.put("f", "json");
        if (params != null)
            for (Map.Entry<String, String> entry : params.entrySet())
                if (entry.getValue() != null)
                    all.put(entry.getKey(), entry.getValue());
        String token = token(credentials);
        if (token != null)
            all.put("token", token);
        return all;
    }

    /** POST username, password, expiration, f=json to the token service; answer {"token": "..."}. */
    private static String token(UserCredentials credentials) throws Exception
    {
        if (credentials == null || isEmpty(credentials.getUserName()) || isEmpty(credentials.getTokenServiceUrl()))
            return null;
        String token = TOKENS.get(credentials);
        if (token != null)
            return token;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("username", credentials.getUserName());
        params.put("password", credentials.getPassword() == null ? "" : credentials.getPassword());
        params.put("expiration", "60");
        params.put("f", "json");
        JsonNode answer;
        try
        {
            answer = request("POST", credentials.getTokenServiceUrl(), params);
        }
        catch (EsriServiceException e)
        {
            throw new EsriSecurityException(498, "Token request failed: " + e.getDescription());
        }
        token = answer.path("token").asText(null);
        if (isEmpty(token))
            throw new EsriSecurityException(498, "The token service gave no token.");
        TOKENS.put(credentials, token);
        return token;
    }

    private static JsonNode request(String method, String serviceUrl, Map<String, String> params) throws Exception
    {
        String url = rewrite(serviceUrl);
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        boolean isGet = "GET".equals(method);
        if (isGet)
            url += (url.contains("?") ? "&" : "?") + form;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod(method);
        if (!isGet)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        String body;
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream())
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null)
                in.transferTo(buffer);
            body = buffer.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
        JsonNode answer;
        try
        {
            answer = MAPPER.readTree(body);
        }
        catch (Exception e)
        {
            answer = null;
        }
        JsonNode error = answer == null ? null : answer.get("error");
        if (status >= 400 || answer == null || !answer.isObject() || error != null)
        {
            int code = error != null ? error.path("code").asInt(status) : status;
            String message = error != null ? error.path("message").asText("") : body;
            if (error != null && error.path("details").isArray() && error.path("details").size() > 0)
                message += " " + error.path("details").toString();
            if (code == 401 || code == 403 || code == 498 || code == 499)
                throw new EsriSecurityException(code, message);
            throw new EsriServiceException(code, message.isEmpty() ? "Request to " + url + " failed (" + status + ")." : message);
        }
        return answer;
    }

    // ---- JSON <-> geometry ----

    public static ObjectNode toJson(SpatialReference spatialReference)
    {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("wkid", spatialReference.getID());
        return node;
    }

    /** {"x","y"}, {"xmin",...}, {"points"}, {"paths"} or {"rings"} (rings closed), with spatialReference when given. */
    public static ObjectNode toJson(Geometry geometry, SpatialReference spatialReference)
    {
        ObjectNode node = MAPPER.createObjectNode();
        if (geometry instanceof Point)
        {
            Point p = (Point) geometry;
            if (p.isEmpty())
                node.putNull("x");
            else
            {
                node.put("x", p.getX());
                node.put("y", p.getY());
            }
        }
        else if (geometry instanceof Envelope)
        {
            Envelope e = (Envelope) geometry;
            node.put("xmin", e.getXMin());
            node.put("ymin", e.getYMin());
            node.put("xmax", e.getXMax());
            node.put("ymax", e.getYMax());
        }
        else if (geometry instanceof MultiPoint)
            node.set("points", coordinates(((MultiPoint) geometry)._points, false));
        else if (geometry instanceof MultiPath)
        {
            ArrayNode paths = node.putArray(geometry instanceof Polygon ? "rings" : "paths");
            for (List<Point> path : ((MultiPath) geometry)._paths)
                paths.add(coordinates(path, geometry instanceof Polygon));
        }
        if (spatialReference != null)
            node.set("spatialReference", toJson(spatialReference));
        return node;
    }

    private static ArrayNode coordinates(List<Point> points, boolean close)
    {
        ArrayNode array = MAPPER.createArrayNode();
        for (Point p : points)
            array.addArray().add(p.getX()).add(p.getY());
        if (close && points.size() > 2)
        {
            Point first = points.get(0);
            Point last = points.get(points.size() - 1);
            if (first.getX() != last.getX() || first.getY() != last.getY())
                array.addArray().add(first.getX()).add(first.getY());
        }
        return array;
    }

    /** null for a missing or unknown geometry. */
    public static Geometry geometryFromJson(JsonNode node)
    {
        if (node == null || !node.isObject())
            return null;
        if (node.has("x"))
            return node.get("x").isNumber() ? new Point(node.get("x").asDouble(), node.path("y").asDouble()) : new Point();
        if (node.has("xmin"))
            return node.get("xmin").isNumber() ? new Envelope(node.get("xmin").asDouble(), node.path("ymin").asDouble(), node.path("xmax").asDouble(), node.path("ymax").asDouble()) : new Envelope();
        if (node.has("points"))
        {
            MultiPoint multiPoint = new MultiPoint();
            for (JsonNode xy : node.get("points"))
                multiPoint._points.add(new Point(xy.path(0).asDouble(), xy.path(1).asDouble()));
            return multiPoint;
        }
        MultiPath multiPath = node.has("rings") ? new Polygon() : node.has("paths") ? new Polyline() : null;
        if (multiPath == null)
            return null;
        for (JsonNode path : node.get(node.has("rings") ? "rings" : "paths"))
        {
            List<Point> points = new ArrayList<>();
            for (JsonNode xy : path)
                points.add(new Point(xy.path(0).asDouble(), xy.path(1).asDouble()));
            multiPath._paths.add(points);
        }
        return multiPath;
    }

    /** esriGeometryPoint / Multipoint / Polyline / Polygon / Envelope. */
    public static String geometryType(Geometry geometry)
    {
        switch (geometry.getType())
        {
            case POINT:
                return "esriGeometryPoint";
            case MULTIPOINT:
                return "esriGeometryMultipoint";
            case POLYLINE:
                return "esriGeometryPolyline";
            case POLYGON:
                return "esriGeometryPolygon";
            default:
                return "esriGeometryEnvelope";
        }
    }

    /** {"wkid": n} (or {"latestWkid": n}); null when absent. */
    public static SpatialReference spatialReference(JsonNode node)
    {
        if (node == null)
            return null;
        if (node.path("wkid").isNumber())
            return SpatialReference.create(node.get("wkid").asInt());
        if (node.path("latestWkid").isNumber())
            return SpatialReference.create(node.get("latestWkid").asInt());
        return null;
    }

    public static boolean intersects(Geometry a, Geometry b)
    {
        return GeometryEngine.intersects(a, b);
    }

    // ---- JSON <-> features ----

    /** Attribute values as String, Integer, Long, Double, Boolean or null, in the answer's order. */
    public static Map<String, Object> attributes(JsonNode node)
    {
        Map<String, Object> attributes = new LinkedHashMap<>();
        if (node == null)
            return attributes;
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext())
        {
            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode value = entry.getValue();
            Object plain;
            if (value == null || value.isNull())
                plain = null;
            else if (value.isInt())
                plain = value.intValue();
            else if (value.isIntegralNumber())
                plain = value.longValue();
            else if (value.isNumber())
                plain = value.doubleValue();
            else if (value.isBoolean())
                plain = value.booleanValue();
            else if (value.isTextual())
                plain = value.textValue();
            else
                plain = value.toString();
            attributes.put(entry.getKey(), plain);
        }
        return attributes;
    }

    /** {"attributes": {...}, "geometry": {...}} to a graphic without symbol. */
    public static Graphic graphic(JsonNode feature)
    {
        return new Graphic(geometryFromJson(feature.get("geometry")), null, attributes(feature.get("attributes")));
    }

    public static List<Graphic> graphics(JsonNode features)
    {
        List<Graphic> graphics = new ArrayList<>();
        if (features != null)
            for (JsonNode feature : features)
                graphics.add(graphic(feature));
        return graphics;
    }

    public static ObjectNode toJson(Feature feature, SpatialReference spatialReference)
    {
        ObjectNode node = MAPPER.createObjectNode();
        node.set("attributes", MAPPER.valueToTree(feature.getAttributes()));
        if (feature.getGeometry() != null)
            node.set("geometry", toJson(feature.getGeometry(), spatialReference));
        return node;
    }

    /** [{"name","alias","type":"esriFieldType...","length","editable","nullable","domain":{"type":"codedValue","codedValues":[{"name","code"}]}}]. */
    public static List<Field> fields(JsonNode fields)
    {
        List<Field> result = new ArrayList<>();
        if (fields == null)
            return result;
        for (JsonNode f : fields)
        {
            String name = f.path("name").asText();
            JsonNode type = f.path("type");
            int code = 0;
            if (type.isInt())
                code = type.asInt();
            else
                for (int i = 0; i < FIELD_TYPES.length; i++)
                    if (type.asText().equals("esriFieldType" + FIELD_TYPES[i]))
                        code = (i + 1) * 10;
            CodedValueDomain domain = null;
            JsonNode d = f.path("domain");
            if ("codedValue".equals(d.path("type").asText()))
            {
                Map<String, String> values = new LinkedHashMap<>();
                for (JsonNode v : d.path("codedValues"))
                    values.put(v.path("code").asText(), v.path("name").asText());
                domain = new CodedValueDomain(values);
            }
            result.add(new Field(name, f.path("alias").asText(name), code, f.path("length").asInt(0),
                    f.path("editable").asBoolean(true), f.path("nullable").asBoolean(true), domain));
        }
        return result;
    }

    /** fieldAliases of the answer, or name to alias from its fields. */
    public static Map<String, Object> fieldAliases(JsonNode answer, List<Field> fields)
    {
        Map<String, Object> aliases = new LinkedHashMap<>();
        if (answer.path("fieldAliases").isObject())
            aliases.putAll(attributes(answer.get("fieldAliases")));
        else
            for (Field field : fields)
                aliases.put(field.getName(), field.getAlias());
        return aliases;
    }

    /** The query parameters: where, geometry, geometryType, inSR, spatialRel, outFields, outSR, returnGeometry. */
    public static Map<String, String> queryParameters(String where, Geometry geometry, SpatialReference inSR, SpatialReference outSR,
            SpatialRelationship relationship, String[] outFields, boolean returnGeometry)
    {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("where", isEmpty(where) ? (geometry == null ? "1=1" : null) : where);
        if (geometry != null)
        {
            params.put("geometry", toJson(geometry, inSR).toString());
            params.put("geometryType", geometryType(geometry));
            // INTERSECTS is the only relationship (and the default).
            params.put("spatialRel", "esriSpatialRelIntersects");
        }
        if (inSR != null)
            params.put("inSR", String.valueOf(inSR.getID()));
        params.put("outFields", outFields == null || outFields.length == 0 ? "*" : String.join(",", outFields));
        if (outSR != null)
            params.put("outSR", String.valueOf(outSR.getID()));
        params.put("returnGeometry", String.valueOf(returnGeometry));
        return params;
    }

    public static boolean isEmpty(String value)
    {
        return value == null || value.isEmpty();
    }
}
