// Stand-in for the GIS server the map setups name: a feature service's createReplica (POST, form body), which the
// mapping SDK's GeodatabaseSyncTask calls to take a service's layers offline. Answers {spatialReference, layers: [{id,
// features: [{attributes, geometry}]}]}: the features of the layers asked for that intersect the geometry (in inSR),
// in outSR, computed from MapStore's features.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

/**
 * Answers createReplica by writing the requested layers' features inline as JSON, filtered by the
 * optional geometry and projected to outSR. Unlike the real GIS server's createReplica, it ignores
 * async, dataFormat and syncModel, so it never answers with a status URL or a geodatabase file,
 * and its answer carries no replicaID.
 */
final class ReplicaHandlers {

    private ReplicaHandlers() {}

    static void register(BackEndServer server) {
        server.route("POST", "/arcgis/rest/services/{service}/{type}/createReplica", false,
                call -> createReplica(call, MapStore.of(server)));
    }

    private static int wkid(String text, int fallback) {
        try {
            return text == null || text.isEmpty() ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void createReplica(Call call, MapStore map) throws Exception {
        String path = MapHandlers.servicePath(call);
        MapStore.Service service = map.service(path);
        if (service == null || !call.pathParam("type").equalsIgnoreCase("FeatureServer")) {
            MapHandlers.error(call, 404, "Service not found: " + path);
            return;
        }
        Map<String, String> form = call.form();
        JsonNode area = null;
        if (form.get("geometry") != null && !form.get("geometry").isEmpty()) {
            JsonNode geometry;
            try {
                geometry = Call.JSON.readTree(form.get("geometry"));
            } catch (Exception e) {
                geometry = null;
            }
            if (geometry == null || !geometry.isObject()) {
                MapHandlers.error(call, 400, "Invalid or missing input parameters: geometry");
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
                MapHandlers.error(call, 400, "Invalid or missing input parameters: no layer " + id.trim());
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
