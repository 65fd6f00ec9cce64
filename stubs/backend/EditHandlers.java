// Stand-in for the GIS server the map setups name: a feature service layer's applyEdits (POST, form body), which the
// mapping SDK's ArcGISFeatureLayer sends for the redlining and feature editing tools. adds and updates are feature JSON
// arrays, deletes comma-separated object ids. The layer in MapStore keeps what is saved, so its description, queries
// and identify answer from it. Each edit is checked against the layer's fields: a field that is not nullable must
// have a value, a number field a number, a text no longer than its length, an update or delete an existing object id.
// Answers {addResults, updateResults, deleteResults: [{objectId, success, error: {code, description}}]}.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class EditHandlers {

    private EditHandlers() {}

    static void register(BackEndServer server) {
        server.route("POST", "/arcgis/rest/services/{service}/{type}/{layer}/applyEdits", false,
                call -> applyEdits(call, MapStore.of(server)));
    }

    private static void applyEdits(Call call, MapStore map) throws Exception {
        String path = MapHandlers.servicePath(call);
        MapStore.Service service = map.service(path);
        MapStore.Layer layer = service == null || !call.pathParam("type").equalsIgnoreCase("FeatureServer") || !call.pathParam("layer").matches("\\d+")
                ? null : map.layer(service, Integer.parseInt(call.pathParam("layer")));
        ObjectNode answer = Call.JSON.createObjectNode();
        if (layer == null) {
            answer.putObject("error").put("code", 400).put("message", "Invalid or missing input parameters: no layer " + path + "/" + call.pathParam("layer"));
            call.json(400, answer);
            return;
        }
        Map<String, String> form = call.form();
        ArrayNode addResults = answer.putArray("addResults");
        ArrayNode updateResults = answer.putArray("updateResults");
        ArrayNode deleteResults = answer.putArray("deleteResults");
        // Each edit is applied on its own, and every one that passes is saved even when another
        // fails. No rollbackOnFailure parameter is read here. The real applyEdits keeps partial
        // edits only when rollbackOnFailure is false; its default of true applies none unless all
        // succeed.
        synchronized (layer) {
            // Readers iterate the list they were given, so every change makes a new one.
            List<MapStore.Feature> features = new ArrayList<>(layer.Features);
            for (JsonNode sent : array(form.get("adds"))) {
                // A new object id is one more than the largest id now held, so after the highest
                // feature is deleted its id is handed out again. A geodatabase does not reuse
                // object ids.
                long id = 0;
                for (MapStore.Feature f : features)
                    id = Math.max(id, ((Number) f.attributes.get("OBJECTID")).longValue());
                MapStore.Feature feature = new MapStore.Feature();
                feature.attributes.put("OBJECTID", id + 1);
                for (JsonNode field : layer.Fields)
                    if (!field.path("name").asText().equals("OBJECTID"))
                        feature.attributes.put(field.path("name").asText(), null);
                String error = apply(layer, feature, sent, service.Wkid);
                if (error == null)
                    features.add(feature);
                addResults.add(result(id + 1, error));
            }
            for (JsonNode sent : array(form.get("updates"))) {
                Object id = sent.path("attributes").path("OBJECTID").asText();
                MapStore.Feature found = find(features, id);
                MapStore.Feature feature = new MapStore.Feature();
                String error = "Object is missing.";
                if (found != null) {
                    feature.attributes.putAll(found.attributes);
                    feature.geometry = found.geometry;
                    error = apply(layer, feature, sent, service.Wkid);
                    if (error == null)
                        features.set(features.indexOf(found), feature);
                }
                updateResults.add(result(found == null ? -1 : (Number) found.attributes.get("OBJECTID"), error));
            }
            String deletes = form.get("deletes") == null ? "" : form.get("deletes");
            for (String id : deletes.split(",")) {
                if (id.trim().isEmpty())
                    continue;
                MapStore.Feature found = find(features, id.trim());
                if (found != null)
                    features.remove(found);
                deleteResults.add(result(found == null ? -1 : (Number) found.attributes.get("OBJECTID"), found == null ? "Object is missing." : null));
            }
            layer.Features = features;
        }
        call.json(200, answer);
    }

    private static JsonNode array(String text) throws Exception {
        JsonNode node = text == null || text.isEmpty() ? null : Call.JSON.readTree(text);
        return node != null && node.isArray() ? node : Call.JSON.createArrayNode();
    }

    private static MapStore.Feature find(List<MapStore.Feature> features, Object id) {
        for (MapStore.Feature f : features)
            if (String.valueOf(f.attributes.get("OBJECTID")).equals(String.valueOf(id)))
                return f;
        return null;
    }

    private static ObjectNode result(Number objectId, String error) {
        ObjectNode result = Call.JSON.createObjectNode();
        result.put("objectId", objectId.longValue()).put("success", error == null);
        if (error != null)
            result.putObject("error").put("code", 1000).put("description", error);
        return result;
    }

    /** Puts the sent attributes (the layer's editable fields) and geometry (to Web Mercator) on the feature; the error found, else null. */
    private static String apply(MapStore.Layer layer, MapStore.Feature feature, JsonNode sent, int wkid) {
        Iterator<Map.Entry<String, JsonNode>> values = sent.path("attributes").fields();
        while (values.hasNext()) {
            Map.Entry<String, JsonNode> value = values.next();
            JsonNode field = null;
            for (JsonNode f : layer.Fields)
                if (f.path("name").asText().equals(value.getKey()))
                    field = f;
            if (field == null || !field.path("editable").asBoolean(true))
                continue;
            String type = field.path("type").asText();
            String text = value.getValue().isNull() ? null : value.getValue().asText();
            if (text == null || text.isEmpty())
                feature.attributes.put(value.getKey(), null);
            else if (type.matches("esriFieldType(SmallInteger|Integer|Single|Double)")) {
                try {
                    double number = Double.parseDouble(text.trim());
                    feature.attributes.put(value.getKey(), type.endsWith("Integer") ? (Object) (long) number : (Object) number);
                } catch (NumberFormatException e) {
                    return "Field " + value.getKey() + " takes a number, not '" + text + "'.";
                }
            } else if (field.path("length").asInt(0) > 0 && text.length() > field.path("length").asInt())
                return "Field " + value.getKey() + " is longer than " + field.path("length").asInt() + ".";
            else
                feature.attributes.put(value.getKey(), text);
        }
        for (JsonNode field : layer.Fields)
            if (!field.path("nullable").asBoolean(true) && feature.attributes.get(field.path("name").asText()) == null)
                return "Field " + field.path("name").asText() + " cannot be null.";
        if (sent.path("geometry").isObject())
            feature.geometry = MapGeometry.toMercatorJson(sent.get("geometry"), MapGeometry.wkid(sent.get("geometry"), wkid));
        if (feature.geometry == null)
            return "The feature has no geometry.";
        return null;
    }
}
