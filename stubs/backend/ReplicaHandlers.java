// Stand-in for the GIS server the map setups name: a feature service's createReplica (POST, form body), which the
// mapping SDK's GeodatabaseSyncTask calls to take a service's layers offline. Answers {spatialReference, layers: [{id,
// features: [{attributes, geometry}]}]}: the features of the layers asked for that intersect the geometry (in inSR),
// in outSR, computed from MapStore's features.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class ReplicaHandlers {

    private ReplicaHandlers() {}

    static void register(BackEndServer server) {
        server.route("POST", "/arcgis/rest/services/{service}/{type}/createReplica", false,
                call -> createReplica(call, MapStore.of(server)));
    }

    private static Map<String, String> form(Call call) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : call.body().split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void error(Call call, int code, String message) throws Exception {
        ObjectNode answer = Call.JSON.createObjectNode();
        ObjectNode error = answer.putObject("error");
        error.put("code", code).put("message", message);
        error.putArray("details");
        call.json(code, answer);
    }

    private static int wkid(String text, int fallback) {
        try {
            return text == null || text.isEmpty() ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void createReplica(Call call, MapStore map) throws Exception {
        String path = "arcgis/rest/services/" + call.pathParam("service") + "/" + call.pathParam("type");
        MapStore.Service service = map.service(path);
        if (service == null || !call.pathParam("type").equalsIgnoreCase("FeatureServer")) {
            error(call, 404, "Service not found: " + path);
            return;
        }
        Map<String, String> form = form(call);
        JsonNode area = null;
        if (form.get("geometry") != null && !form.get("geometry").isEmpty()) {
            JsonNode geometry;
            try {
                geometry = Call.JSON.readTree(form.get("geometry"));
            } catch (Exception e) {
                geometry = null;
            }
            if (geometry == null || !geometry.isObject()) {
                error(call, 400, "Invalid or missing input parameters: geometry");
                return;
            }
            area = MapGeometry.toMercatorJson(geometry, MapGeometry.wkid(geometry, wkid(form.get("inSR"), service.Wkid)));
        }
        int outSR = wkid(form.get("outSR"), service.Wkid);
        String layers = form.get("layers") == null ? "" : form.get("layers");

        ObjectNode answer = Call.JSON.createObjectNode();
        answer.put("replicaName", form.get("replicaName"));
        answer.putObject("spatialReference").put("wkid", outSR);
        ArrayNode answered = answer.putArray("layers");
        for (String id : layers.split(",")) {
            if (id.trim().isEmpty())
                continue;
            MapStore.Layer layer = id.trim().matches("\\d+") ? map.layer(service, Integer.parseInt(id.trim())) : null;
            if (layer == null) {
                error(call, 400, "Invalid or missing input parameters: no layer " + id.trim());
                return;
            }
            ObjectNode item = answered.addObject();
            item.put("id", layer.Id);
            ArrayNode features = item.putArray("features");
            for (MapStore.Feature f : layer.Features) {
                if (area != null && !MapGeometry.intersects(f.geometry, area))
                    continue;
                ObjectNode feature = features.addObject();
                feature.set("attributes", Call.JSON.valueToTree(f.attributes));
                feature.set("geometry", MapGeometry.fromMercatorJson(f.geometry, outSR));
            }
        }
        call.json(200, answer);
    }
}
