// Stand-in for the app's back-end server: its map area (data in MapStore). Under the application path: the map
// setups and base maps, the records shown in the map (ShowInMap), related records of a feature (RelateList), a work
// order's asset records (read and saved by the map's inline asset form). From the
// server's root, standing in for the GIS server the map setups name: map and feature services (description, layer
// description, identify, query) and geocode services (findAddressCandidates, reverseGeocode), computed from the
// store's features and addresses. URLs in the store are relative to the server's root; answers carry them with this
// server's address in front.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * register loads one MapStore from the class path, attaches it to the server and gives it to every
 * route it adds, so all handlers read and change the same setups, links, features and addresses.
 * Records made from the map go through map.addRecord and a link method before commandResponse
 * builds the reply, and saveAssetForm changes a link while holding the store's lock. The GIS
 * handlers turn incoming geometries into Web Mercator and turn answers back into the asked wkid,
 * both through MapGeometry. Bad input either throws Call.Failure or, on the GIS paths, is answered
 * through error.
 */
final class MapHandlers {

    private static final String GIS = "/arcgis/rest/services/{service}/{type}";

    private MapHandlers() {}

    static void register(BackEndServer server) {
        DataStore store = server.getStore();
        MapStore map = MapStore.fromClassPath();
        MapStore.attach(server, map);
        map.useRecords(RecordStore.of(server));

        server.route("GET", store.url("Maps"), true, call -> call.json(200, absolute(call, map.mapSetups())));

        server.route("GET", store.url("BaseMaps"), true, call -> call.json(200, absolute(call, map.baseMaps())));

        // {Maps}{mapId}/ShowInMap/{Assets|XYs|Addresses}/json?ModuleId=&RecordId=
        server.route("GET", store.url("Maps") + "{map}/ShowInMap/{kind}/json", true, call -> showInMap(call, map, RecordStore.of(server)));

        // {MapServices}{serviceId}/MapServiceLayerList/{layerIndex}/{commonId}/RelateList
        server.route("GET", store.url("MapServices") + "{service}/MapServiceLayerList/{layer}/{commonId}/RelateList", true,
                call -> relateList(call, store, map));

        // {MapServices}{serviceId}/MapServiceLayerList/{layerIndex}/{commonId}/CreateWorkOrder | CreateRequest | CreateInspection
        server.route("POST", store.url("MapServices") + "{service}/MapServiceLayerList/{layer}/{commonId}/{command}", true,
                call -> createForAsset(call, store, map));

        // .../{commonId}/AddToWorkOrder/{workOrder} | AddAssetToWorkOrder/{workOrder}
        server.route("POST", store.url("MapServices") + "{service}/MapServiceLayerList/{layer}/{commonId}/{command}/{workOrder}", true,
                call -> addAssetToWorkOrder(call, store, map));

        // {Maps}CreateWorkOrderXY | CreateWorkOrderAddress | CreateRequestXY | CreateRequestAddress, and
        // {Maps}AddToWorkOrderXY/{workOrder} | AddToWorkOrderAddress/{workOrder}, with {X, Y, CategoryCode} or an address.
        server.route("POST", store.url("Maps") + "{command}", true, call -> createAtLocation(call, store, map));
        server.route("POST", store.url("Maps") + "{command}/{workOrder}", true, call -> createAtLocation(call, store, map));

        // Work/WorkOrder/{id}/WorkOrderAssetList/?Take=...: the work order's asset records, from the links.
        server.route("GET", "Work/WorkOrder/{workOrder}/WorkOrderAssetList", true, call -> workOrderAssets(call, map));

        // Work/WorkOrder/{id}/WorkOrderAssetList/{asset}: one asset record of the work order (the map's inline asset form),
        // its action links and its save (a CompletionDate marks the asset complete).
        String asset = "Work/WorkOrder/{workOrder}/WorkOrderAssetList/{asset}";
        server.route("GET", asset, true, call -> call.json(200, assetForm(map, workOrderAsset(call, map))));
        server.route("GET", asset + "/$actionlinks", true, call -> assetFormLinks(call, map));
        server.route("PUT", asset, true, call -> saveAssetForm(call, map));

        server.route("GET", GIS, false, call -> describe(call, map));
        server.route("GET", GIS + "/{operation}", false, call -> operation(call, map));
        server.route("GET", GIS + "/{layer}/query", false, call -> query(call, map));
    }

    // ---- the app's own paths ----

    /** A copy of the JSON with every relative text in a member named ...Url or UrlFor... made absolute on this server. */
    static JsonNode absolute(Call call, JsonNode node) {
        JsonNode copy = node.deepCopy();
        absoluteInPlace(root(call), copy);
        return copy;
    }

    private static void absoluteInPlace(String root, JsonNode node) {
        if (node.isArray())
            for (JsonNode item : node)
                absoluteInPlace(root, item);
        if (!node.isObject())
            return;
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> e = fields.next();
            if ((e.getKey().endsWith("Url") || e.getKey().startsWith("UrlFor")) && e.getValue().isTextual() && !e.getValue().asText().contains("://"))
                ((ObjectNode) node).put(e.getKey(), root + e.getValue().asText());
            else
                absoluteInPlace(root, e.getValue());
        }
    }

    /** http://host:port/ as the client addressed this server. */
    private static String root(Call call) {
        return "http://" + call.header("Host") + "/";
    }

    private static int intParam(String text, String name) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            throw new Call.Failure(400, name + " must be a number.");
        }
    }

    private static void showInMap(Call call, MapStore map, RecordStore records) throws Exception {
        JsonNode setup = map.mapSetup(intParam(call.pathParam("map"), "The map id"));
        if (setup == null)
            throw new Call.Failure(404, "No map setup " + call.pathParam("map"));
        int moduleId = intParam(String.valueOf(call.query("ModuleId")), "ModuleId");
        int recordId = intParam(String.valueOf(call.query("RecordId")), "RecordId");
        List<Map<String, Object>> answer = new ArrayList<>();
        switch (call.pathParam("kind").toLowerCase()) {
            case "assets":
                // A record that is itself an asset of one of the setup's layers is that asset.
                for (JsonNode service : setup.path("MapServiceList"))
                    for (JsonNode layer : service.path("MapServiceLayerList")) {
                        Map<String, Object> record = layer.path("ModuleId").asInt() == moduleId ? records.record(moduleId, recordId) : null;
                        Object commonId = record == null ? null : RecordStore.value(record, layer.path("CommonIdFieldName").asText());
                        if (commonId != null)
                            answer.add(asset(call, layer, String.valueOf(commonId), 1, false, 0));
                    }
                for (MapStore.AssetLink link : map.assetLinks()) {
                    JsonNode layer = MapStore.detailLayer(setupService(setup, link.ServiceId), link.LayerIndex);
                    if (link.ModuleId == moduleId && link.RecordId == recordId && layer != null)
                        answer.add(asset(call, layer, link.CommonId, link.Sequence, link.IsComplete, link.AssetAutoNumber));
                }
                break;
            case "xys":
                for (MapStore.XYLink link : map.xyLinks())
                    if (link.ModuleId == moduleId && link.RecordId == recordId) {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("X", link.X);
                        item.put("Y", link.Y);
                        answer.add(item);
                    }
                break;
            case "addresses":
                for (MapStore.AddressLink link : map.addressLinks())
                    if (link.ModuleId == moduleId && link.RecordId == recordId) {
                        Map<String, Object> item = new LinkedHashMap<>();
                        String street = (link.Building == null ? "" : link.Building + " ") + link.Street;
                        item.put("City", link.City);
                        item.put("State", link.State);
                        item.put("Street", street);
                        item.put("Zip", link.Zip);
                        // Absent parts are left out: a record made at an address has the whole matched line as its street.
                        List<String> parts = new ArrayList<>();
                        for (String part : new String[] { street, link.City, link.State, link.Zip })
                            if (part != null && !part.isEmpty())
                                parts.add(part);
                        item.put("WhereClause", String.join(", ", parts));
                        answer.add(item);
                    }
                break;
            default:
                throw new Call.Failure(404, "Not found: " + call.path(), false);
        }
        call.json(200, answer);
    }

    /** A ShowInMap asset: the layer's feature with the common id, as the work asset with this sequence and record number. */
    private static Map<String, Object> asset(Call call, JsonNode layer, String commonId, int sequence, boolean complete, int autoNumber) {
        String field = layer.path("CommonIdFieldName").asText();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("FieldLabel", field);
        item.put("Label", layer.path("LayerName").asText());
        item.put("WorkAssetCommonId", commonId);
        item.put("WorkAssetSequence", sequence);
        item.put("WhereClause", field + " = '" + commonId.replace("'", "''") + "'");
        item.put("WorkAssetModuleID", layer.path("ModuleId").asInt());
        item.put("WorkAssetIsComplete", complete);
        item.put("WorkAssetInventoryId", layer.path("AssetInventoryId").asInt());
        item.put("WorkAssetAutoNumber", autoNumber);
        item.put("Url", root(call) + layer.path("Url").asText());
        return item;
    }

    private static JsonNode setupService(JsonNode setup, int serviceId) {
        for (JsonNode service : setup.path("MapServiceList"))
            if (service.path("ServiceId").asInt() == serviceId)
                return service;
        return null;
    }

    /** The records linked to the feature, counted per module. */
    private static void relateList(Call call, DataStore store, MapStore map) throws Exception {
        int serviceId = intParam(call.pathParam("service"), "The service id");
        int layerIndex = intParam(call.pathParam("layer"), "The layer");
        if (MapStore.detailLayer(map.setupService(serviceId), layerIndex) == null)
            throw new Call.Failure(404, "No layer " + layerIndex + " on map service " + serviceId);
        Map<Integer, List<String>> ids = new LinkedHashMap<>();
        for (MapStore.AssetLink link : map.assetLinks())
            if (link.ServiceId == serviceId && link.LayerIndex == layerIndex && link.CommonId.equalsIgnoreCase(call.pathParam("commonId")))
                ids.computeIfAbsent(link.ModuleId, k -> new ArrayList<>()).add(String.valueOf(link.RecordId));
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Map.Entry<Integer, List<String>> e : ids.entrySet()) {
            DataStore.ModuleEntry module = store.module(e.getKey());
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Name", module == null ? "Module " + e.getKey() : module.Name);
            item.put("Count", e.getValue().size());
            // Only the linked records, as the records area takes them by Ids.
            item.put("DataUrl", module == null ? null : Links.data(module) + "?Ids=" + String.join(",", e.getValue()));
            item.put("ModuleId", e.getKey());
            answer.add(item);
        }
        call.json(200, answer);
    }

    // ---- records made from the map ----

    /** {ModuleId, Message, DataUrl, ItemsUrl} for the record. */
    private static Map<String, Object> commandResponse(DataStore store, int moduleId, int recordId, String message) {
        DataStore.ModuleEntry module = store.module(moduleId);
        if (module == null || Links.data(module) == null)
            throw new Call.Failure(404, "No module " + moduleId);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ModuleId", moduleId);
        answer.put("Message", message);
        answer.put("DataUrl", Links.data(module) + recordId);
        answer.put("ItemsUrl", null);
        return answer;
    }

    /** The asset the path names: its setup service's detail layer and its feature; 404 when there is none. */
    private static MapStore.Feature asset(Call call, MapStore map, JsonNode[] detailLayer) {
        int serviceId = intParam(call.pathParam("service"), "The service id");
        JsonNode setupService = map.setupService(serviceId);
        detailLayer[0] = MapStore.detailLayer(setupService, intParam(call.pathParam("layer"), "The layer"));
        MapStore.Service service = setupService == null ? null : map.service(setupService.path("Url").asText());
        MapStore.Layer layer = service == null || detailLayer[0] == null ? null : map.layer(service, detailLayer[0].path("LayerIndex").asInt());
        if (layer != null)
            for (MapStore.Feature f : layer.Features)
                if (call.pathParam("commonId").equalsIgnoreCase(String.valueOf(f.attributes.get(detailLayer[0].path("CommonIdFieldName").asText()))))
                    return f;
        throw new Call.Failure(404, "No asset " + call.pathParam("commonId") + " on layer " + call.pathParam("layer") + " of map service " + call.pathParam("service"));
    }

    /** A new work order, request or inspection (module of the InspectionType in the body) for the asset, linked to it. */
    private static void createForAsset(Call call, DataStore store, MapStore map) throws Exception {
        JsonNode[] detailLayer = new JsonNode[1];
        MapStore.Feature feature = asset(call, map, detailLayer);
        String command = call.pathParam("command");
        String commonId = call.pathParam("commonId");
        Map<String, Object> values = new LinkedHashMap<>();
        int moduleId;
        if (command.equalsIgnoreCase("CreateWorkOrder") || command.equalsIgnoreCase("CreateRequest")) {
            moduleId = command.equalsIgnoreCase("CreateWorkOrder") ? 48 : 50;
            values.put("Description", detailLayer[0].path("AssetInventoryDescription").asText() + " " + commonId);
            if (moduleId == 48)
                values.put("CategoryCode", detailLayer[0].path("DefaultCategoryCode").asText(null));
        } else if (command.equalsIgnoreCase("CreateInspection")) {
            JsonNode type = call.bodyJson();
            moduleId = type.path("ModuleId").asInt();
            values.put("InspectionType", Call.text(type, "Type"));
            values.put("AssetCommonId", commonId);
        } else {
            throw new Call.Failure(404, "Not found: " + call.path(), false);
        }
        if (feature.attributes.get("ADDRESS") != null)
            values.put("Street", feature.attributes.get("ADDRESS"));
        if (store.module(moduleId) == null)
            throw new Call.Failure(404, "No module " + moduleId);
        int recordId = map.addRecord(moduleId, values, call.user().Initials);
        map.linkAsset(moduleId, recordId, intParam(call.pathParam("service"), "The service id"), detailLayer[0].path("LayerIndex").asInt(), commonId, call.user().Initials);
        call.json(200, commandResponse(store, moduleId, recordId, store.module(moduleId).ObjectName + " " + recordId + " created for " + commonId + "."));
    }

    /** Links the asset to the work order: AddToWorkOrder answers a CommandResponse, AddAssetToWorkOrder the asset record. */
    private static void addAssetToWorkOrder(Call call, DataStore store, MapStore map) throws Exception {
        JsonNode[] detailLayer = new JsonNode[1];
        asset(call, map, detailLayer);
        int workOrder = intParam(call.pathParam("workOrder"), "The work order id");
        String command = call.pathParam("command");
        if (!command.equalsIgnoreCase("AddToWorkOrder") && !command.equalsIgnoreCase("AddAssetToWorkOrder"))
            throw new Call.Failure(404, "Not found: " + call.path(), false);
        MapStore.AssetLink link = map.linkAsset(48, workOrder, intParam(call.pathParam("service"), "The service id"),
                detailLayer[0].path("LayerIndex").asInt(), call.pathParam("commonId"), call.user().Initials);
        if (command.equalsIgnoreCase("AddToWorkOrder"))
            call.json(200, commandResponse(store, 48, workOrder, link.CommonId + " added to work order " + workOrder + "."));
        else
            call.json(200, assetRecord(map, link));
    }

    private static double number(JsonNode body, String name) {
        try {
            return Double.parseDouble(Call.text(body, name).trim());
        } catch (RuntimeException e) {
            throw new Call.Failure(400, name + " must be a number.");
        }
    }

    /** A new work order or request at an XY or an address (or the point or address added to a work order). */
    private static void createAtLocation(Call call, DataStore store, MapStore map) throws Exception {
        String command = call.pathParam("command");
        boolean addTo = command.toLowerCase().startsWith("addtoworkorder");
        boolean atXY = command.toUpperCase().endsWith("XY");
        if (!command.matches("(?i)(CreateWorkOrder|CreateRequest|AddToWorkOrder)(XY|Address)")
                || addTo != (call.pathParam("workOrder") != null))
            throw new Call.Failure(404, "Not found: " + call.path(), false);
        JsonNode body = call.bodyJson();
        int moduleId = command.toLowerCase().startsWith("createrequest") ? 50 : 48;
        String street = Call.text(body, "Street") == null ? null : Call.text(body, "Street").trim();
        if (!atXY && (street == null || street.isEmpty()))
            throw new Call.Failure(400, "Street is required.");
        double x = atXY ? number(body, "X") : 0, y = atXY ? number(body, "Y") : 0;
        int recordId;
        if (addTo) {
            recordId = intParam(call.pathParam("workOrder"), "The work order id");
        } else {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("CategoryCode", Call.text(body, "CategoryCode"));
            values.put("Street", atXY ? null : ((Call.text(body, "Building") == null ? "" : Call.text(body, "Building").trim() + " ") + street));
            recordId = map.addRecord(moduleId, values, call.user().Initials);
        }
        if (atXY)
            map.linkXY(moduleId, recordId, x, y);
        else
            map.linkAddress(moduleId, recordId, Call.text(body, "Building"), street, Call.text(body, "City"), Call.text(body, "State"), Call.text(body, "Zip"));
        call.json(200, commandResponse(store, moduleId, recordId, store.module(moduleId).ObjectName + " " + recordId + (addTo ? " located." : " created.")));
    }

    private static Map<String, Object> assetRecord(MapStore map, MapStore.AssetLink link) {
        JsonNode layer = MapStore.detailLayer(map.setupService(link.ServiceId), link.LayerIndex);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("AutoNumber", link.AssetAutoNumber);
        record.put("LinkToWorkOrder", link.RecordId);
        record.put("Sequence", link.Sequence);
        record.put("AssetType", layer == null ? null : layer.path("AssetInventoryDescription").asText());
        record.put("AssetCommonID1", link.CommonId);
        record.put("CompletionDate", link.IsComplete ? link.CompletionDate : null);
        return record;
    }

    /** One record per asset linked to the work order, in Sequence order. */
    private static void workOrderAssets(Call call, MapStore map) throws Exception {
        int workOrder = intParam(call.pathParam("workOrder"), "The work order id");
        List<MapStore.AssetLink> links = new ArrayList<>();
        for (MapStore.AssetLink link : map.assetLinks())
            if (link.ModuleId == 48 && link.RecordId == workOrder)
                links.add(link);
        links.sort((a, b) -> Integer.compare(a.Sequence, b.Sequence));
        List<Map<String, Object>> answer = new ArrayList<>();
        for (MapStore.AssetLink link : links)
            answer.add(assetRecord(map, link));
        call.json(200, answer);
    }

    // ---- the GIS services (paths from the server's root) ----

    static String servicePath(Call call) {
        return "arcgis/rest/services/" + call.pathParam("service") + "/" + call.pathParam("type");
    }

    /** ArcGIS REST errors come as {error: {code, message, details}}. */
    static void error(Call call, int code, String message) throws Exception {
        ObjectNode answer = Call.JSON.createObjectNode();
        ObjectNode error = answer.putObject("error");
        error.put("code", code).put("message", message);
        error.putArray("details");
        call.json(code, answer);
    }

    private static boolean isGeocoder(Call call, MapStore map) {
        for (String path : map.geocoders())
            if (path.equalsIgnoreCase(servicePath(call)))
                return true;
        return false;
    }

    private static ObjectNode spatialReference(int wkid) {
        ObjectNode sr = Call.JSON.createObjectNode();
        sr.put("wkid", wkid == 3857 ? 102100 : wkid).put("latestWkid", wkid);
        return sr;
    }

    /** GET {service}?f=json: a map or feature service's description, or a geocoder's. */
    private static void describe(Call call, MapStore map) throws Exception {
        ObjectNode answer = Call.JSON.createObjectNode();
        if (isGeocoder(call, map)) {
            ArrayNode fields = answer.putArray("addressFields");
            for (String name : new String[] { "Address", "City", "State", "ZIP" })
                fields.addObject().put("name", name).put("alias", name).put("type", "esriFieldTypeString");
            answer.putObject("singleLineAddressField").put("name", "SingleLine").put("type", "esriFieldTypeString");
            answer.set("spatialReference", spatialReference(3857));
            call.json(200, answer);
            return;
        }
        MapStore.Service service = map.service(servicePath(call));
        if (service == null) {
            error(call, 404, "Service not found: " + servicePath(call));
            return;
        }
        List<JsonNode> geometries = new ArrayList<>();
        ArrayNode layers = answer.putArray("layers");
        for (MapStore.Layer layer : map.layers(service)) {
            layers.addObject().put("id", layer.Id).put("name", layer.Name).put("geometryType", layer.GeometryType);
            for (MapStore.Feature f : layer.Features)
                geometries.add(f.geometry);
        }
        answer.put("mapName", service.Name);
        answer.put("serviceDescription", service.Name);
        answer.put("capabilities", service.Capabilities);
        answer.set("spatialReference", spatialReference(service.Wkid));
        answer.set("fullExtent", extent(geometries, service.Wkid));
        call.json(200, answer);
    }

    /** The bounding box of the geometries, 500 m around it, or the whole world when there are none. */
    private static ObjectNode extent(List<JsonNode> geometries, int wkid) {
        double[] e = MapGeometry.extent(geometries);
        ObjectNode box = Call.JSON.createObjectNode();
        if (e == null)
            e = new double[] { -20037508.34, -20037508.34, 20037508.34, 20037508.34 };
        else
            e = new double[] { e[0] - 500, e[1] - 500, e[2] + 500, e[3] + 500 };
        box.put("xmin", e[0]).put("ymin", e[1]).put("xmax", e[2]).put("ymax", e[3]);
        ObjectNode projected = MapGeometry.fromMercatorJson(box, wkid);
        projected.set("spatialReference", spatialReference(wkid));
        return projected;
    }

    /** GET {service}/{layerId} (a layer's description), {service}/identify, or a geocoder's operations. */
    private static void operation(Call call, MapStore map) throws Exception {
        String operation = call.pathParam("operation");
        if (isGeocoder(call, map)) {
            if (operation.equalsIgnoreCase("findAddressCandidates"))
                findAddressCandidates(call, map);
            else if (operation.equalsIgnoreCase("reverseGeocode"))
                reverseGeocode(call, map);
            else
                error(call, 400, "Unknown geocode operation " + operation);
            return;
        }
        MapStore.Service service = map.service(servicePath(call));
        if (service == null) {
            error(call, 404, "Service not found: " + servicePath(call));
            return;
        }
        if (operation.equalsIgnoreCase("identify")) {
            identify(call, map, service);
            return;
        }
        MapStore.Layer layer = operation.matches("\\d+") ? map.layer(service, Integer.parseInt(operation)) : null;
        if (layer == null) {
            error(call, 400, "Invalid or missing input parameters: no layer " + operation);
            return;
        }
        List<JsonNode> geometries = new ArrayList<>();
        for (MapStore.Feature f : layer.Features)
            geometries.add(f.geometry);
        ObjectNode answer = Call.JSON.createObjectNode();
        answer.put("id", layer.Id).put("name", layer.Name).put("type", "Feature Layer");
        answer.put("displayField", layer.DisplayField).put("objectIdField", "OBJECTID");
        answer.put("geometryType", layer.GeometryType).put("capabilities", service.Capabilities);
        answer.set("extent", extent(geometries, service.Wkid));
        answer.set("fields", Call.JSON.valueToTree(layer.Fields));
        answer.putArray("types");
        answer.set("templates", layer.Templates == null ? Call.JSON.createArrayNode() : layer.Templates);
        call.json(200, answer);
    }

    private static JsonNode geometryParam(Call call, String name) throws Exception {
        String text = call.query(name);
        if (text == null || text.isEmpty())
            return null;
        try {
            JsonNode node = Call.JSON.readTree(text);
            if (node != null && node.isObject())
                return node;
        } catch (Exception e) {
            // answered below
        }
        throw new Call.Failure(400, name + " must be a geometry in JSON.");
    }

    private static int wkidParam(Call call, String name, int fallback) {
        String text = call.query(name);
        if (text == null || text.isEmpty())
            return fallback;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return MapGeometry.wkid(geometryParamQuietly(text), fallback);
        }
    }

    private static JsonNode geometryParamQuietly(String text) {
        try {
            return Call.JSON.readTree(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Object value) {
        return value == null ? "Null" : value instanceof Double && (Double) value == Math.rint((Double) value) ? String.valueOf(((Double) value).longValue()) : value.toString();
    }

    /**
     * GET {service}/identify: features within tolerance pixels of the point on the layers asked for (top: the first
     * layer with a hit), attributes keyed by field alias with text values, geometry in sr.
     */
    private static void identify(Call call, MapStore map, MapStore.Service service) throws Exception {
        JsonNode geometry = geometryParam(call, "geometry");
        if (geometry == null) {
            error(call, 400, "Invalid or missing input parameters: geometry");
            return;
        }
        int sr = wkidParam(call, "sr", MapGeometry.wkid(geometry, 3857));
        JsonNode at = MapGeometry.toMercatorJson(geometry, MapGeometry.wkid(geometry, sr));
        double tolerance = 0;
        String extent = call.query("mapExtent");
        String display = call.query("imageDisplay");
        // ArcGIS identify requires mapExtent, imageDisplay and tolerance. This stub accepts a call
        // without mapExtent or imageDisplay, and then the tolerance stays 0, so only features at
        // zero distance from the point are found.
        if (extent != null && display != null) {
            double[] e = Arrays.stream(extent.split(",")).mapToDouble(Double::parseDouble).toArray();
            double[] min = MapGeometry.toMercator(e[0], e[1], sr), max = MapGeometry.toMercator(e[2], e[3], sr);
            double width = Double.parseDouble(display.split(",")[0]);
            tolerance = intParam(String.valueOf(call.query("tolerance")), "tolerance") * (max[0] - min[0]) / Math.max(width, 1);
        }
        String layers = call.query("layers") == null ? "top" : call.query("layers");
        String mode = layers.split(":")[0].toLowerCase();
        List<Integer> ids = new ArrayList<>();
        if (layers.contains(":"))
            for (String id : layers.substring(layers.indexOf(':') + 1).split(","))
                if (!id.trim().isEmpty())
                    ids.add(intParam(id, "layers"));

        ObjectNode answer = Call.JSON.createObjectNode();
        ArrayNode results = answer.putArray("results");
        for (MapStore.Layer layer : map.layers(service)) {
            if (!ids.isEmpty() && !ids.contains(layer.Id))
                continue;
            boolean hit = false;
            for (MapStore.Feature f : layer.Features) {
                if (MapGeometry.distance(f.geometry, at) > tolerance)
                    continue;
                hit = true;
                ObjectNode result = results.addObject();
                result.put("layerId", layer.Id).put("layerName", layer.Name);
                result.put("displayFieldName", layer.DisplayField);
                result.put("value", text(f.attributes.get(layer.DisplayField)));
                ObjectNode attributes = result.putObject("attributes");
                for (JsonNode field : layer.Fields)
                    attributes.put(field.path("alias").asText(), text(f.attributes.get(field.path("name").asText())));
                result.put("geometryType", layer.GeometryType);
                result.set("geometry", MapGeometry.fromMercatorJson(f.geometry, sr));
            }
            if (hit && mode.equals("top"))
                break;
        }
        call.json(200, answer);
    }

    /** GET {service}/{layer}/query: where, geometry (intersects, in inSR), outFields, outSR, returnGeometry. */
    private static void query(Call call, MapStore map) throws Exception {
        MapStore.Service service = map.service(servicePath(call));
        MapStore.Layer layer = service == null || !call.pathParam("layer").matches("\\d+") ? null
                : map.layer(service, Integer.parseInt(call.pathParam("layer")));
        if (layer == null) {
            error(call, 400, "Invalid or missing input parameters: no layer " + servicePath(call) + "/" + call.pathParam("layer"));
            return;
        }
        Predicate<Map<String, Object>> where = MapGeometry.where(call.query("where"));
        // Only where, geometry, inSR, outFields, outSR and returnGeometry are read. spatialRel is
        // ignored, so a geometry always means intersects. Other ArcGIS query parameters, such as
        // objectIds or returnCountOnly, have no effect here.
        JsonNode geometry = geometryParam(call, "geometry");
        JsonNode area = geometry == null ? null
                : MapGeometry.toMercatorJson(geometry, MapGeometry.wkid(geometry, wkidParam(call, "inSR", 3857)));
        int outSR = wkidParam(call, "outSR", 3857);
        String outFields = call.query("outFields") == null ? "*" : call.query("outFields");
        List<String> wanted = Arrays.asList(outFields.split("\\s*,\\s*"));
        boolean returnGeometry = !"false".equalsIgnoreCase(call.query("returnGeometry"));

        ObjectNode answer = Call.JSON.createObjectNode();
        answer.put("displayFieldName", layer.DisplayField);
        answer.put("geometryType", layer.GeometryType);
        answer.set("spatialReference", spatialReference(outSR));
        ObjectNode aliases = answer.putObject("fieldAliases");
        ArrayNode fields = answer.putArray("fields");
        for (JsonNode field : layer.Fields)
            if (wanted.contains("*") || wanted.contains(field.path("name").asText())) {
                aliases.put(field.path("name").asText(), field.path("alias").asText());
                fields.add(field);
            }
        ArrayNode features = answer.putArray("features");
        for (MapStore.Feature f : layer.Features) {
            if (!where.test(f.attributes) || (area != null && !MapGeometry.intersects(f.geometry, area)))
                continue;
            ObjectNode feature = features.addObject();
            ObjectNode attributes = feature.putObject("attributes");
            for (Map.Entry<String, Object> e : f.attributes.entrySet())
                if (wanted.contains("*") || wanted.contains(e.getKey()))
                    attributes.set(e.getKey(), Call.JSON.valueToTree(e.getValue()));
            if (returnGeometry)
                feature.set("geometry", MapGeometry.fromMercatorJson(f.geometry, outSR));
        }
        call.json(200, answer);
    }

    // ---- geocoding from the store's address table ----

    private static ObjectNode addressAttributes(MapStore.Address a) {
        ObjectNode attributes = Call.JSON.createObjectNode();
        attributes.put("Match_addr", a.matchAddress());
        attributes.put("Address", a.Building + " " + a.street());
        attributes.put("Building", a.Building);
        attributes.put("PreDir", a.PreDir == null ? "" : a.PreDir);
        attributes.put("StreetName", a.StreetName);
        attributes.put("SufType", a.SufType);
        attributes.put("Street", a.street());
        attributes.put("City", a.City);
        attributes.put("State", a.State);
        attributes.put("ZIP", a.ZIP);
        return attributes;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.toLowerCase().replace(",", " ").split("\\s+"))
            if (!w.isEmpty())
                words.add(w);
        return words;
    }

    /**
     * GET {geocoder}/findAddressCandidates: the addresses holding every word of SingleLine, inside searchExtent when
     * given, at most maxLocations, located in outSR.
     */
    private static void findAddressCandidates(Call call, MapStore map) throws Exception {
        String text = call.query("SingleLine");
        if (text == null || text.trim().isEmpty()) {
            error(call, 400, "Invalid or missing input parameters: SingleLine");
            return;
        }
        List<String> asked = words(text);
        JsonNode extent = geometryParam(call, "searchExtent");
        JsonNode area = extent == null ? null : MapGeometry.toMercatorJson(extent, MapGeometry.wkid(extent, 3857));
        int outSR = wkidParam(call, "outSR", 3857);
        int max = call.query("maxLocations") == null ? Integer.MAX_VALUE : intParam(call.query("maxLocations"), "maxLocations");
        String outFields = call.query("outFields") == null ? "" : call.query("outFields");
        List<String> wanted = Arrays.asList(outFields.split("\\s*,\\s*"));

        ObjectNode answer = Call.JSON.createObjectNode();
        answer.set("spatialReference", spatialReference(outSR));
        ArrayNode candidates = answer.putArray("candidates");
        for (MapStore.Address a : map.addresses()) {
            ObjectNode point = Call.JSON.createObjectNode().put("x", a.X).put("y", a.Y);
            // An address is a candidate only if its match address holds every asked word exactly,
            // after lower-casing and treating commas as spaces. There is none of the fuzzy
            // matching an ArcGIS geocoder does.
            if (candidates.size() >= max || !words(a.matchAddress()).containsAll(asked) || (area != null && !MapGeometry.intersects(point, area)))
                continue;
            ObjectNode candidate = candidates.addObject();
            candidate.put("address", a.matchAddress());
            ObjectNode location = MapGeometry.fromMercatorJson(point, outSR);
            location.remove("spatialReference");
            candidate.set("location", location);
            // Every candidate scores 100 here, whereas an ArcGIS geocoder grades each candidate by
            // how well it matches.
            candidate.put("score", 100);
            ObjectNode attributes = candidate.putObject("attributes");
            addressAttributes(a).fields().forEachRemaining(e -> {
                if (wanted.contains("*") || wanted.contains(e.getKey()))
                    attributes.set(e.getKey(), e.getValue());
            });
        }
        call.json(200, answer);
    }

    /** GET {geocoder}/reverseGeocode: the nearest address within distance metres of location. */
    private static void reverseGeocode(Call call, MapStore map) throws Exception {
        JsonNode location = geometryParam(call, "location");
        if (location == null) {
            error(call, 400, "Invalid or missing input parameters: location");
            return;
        }
        JsonNode at = MapGeometry.toMercatorJson(location, MapGeometry.wkid(location, 4326));
        double distance = call.query("distance") == null ? 100 : Double.parseDouble(call.query("distance"));
        MapStore.Address nearest = null;
        double best = distance;
        for (MapStore.Address a : map.addresses()) {
            double d = MapGeometry.distance(Call.JSON.createObjectNode().put("x", a.X).put("y", a.Y), at);
            if (d <= best) {
                best = d;
                nearest = a;
            }
        }
        if (nearest == null) {
            error(call, 400, "Unable to find address for the specified location.");
            return;
        }
        ObjectNode answer = Call.JSON.createObjectNode();
        answer.set("address", addressAttributes(nearest));
        answer.set("location", MapGeometry.fromMercatorJson(Call.JSON.createObjectNode().put("x", nearest.X).put("y", nearest.Y),
                wkidParam(call, "outSR", MapGeometry.wkid(location, 4326))));
        call.json(200, answer);
    }

    // ---- a work order asset's inline form ----

    /** The work order's asset the path names; 404 when the work order has no such asset. */
    private static MapStore.AssetLink workOrderAsset(Call call, MapStore map) {
        int workOrder = intParam(call.pathParam("workOrder"), "The work order id");
        int asset = intParam(call.pathParam("asset"), "The asset id");
        for (MapStore.AssetLink link : map.assetLinks())
            if (link.ModuleId == 48 && link.RecordId == workOrder && link.AssetAutoNumber == asset)
                return link;
        throw new Call.Failure(404, "No asset " + asset + " on work order " + workOrder);
    }

    private static String assetFormUrl(MapStore.AssetLink link) {
        return "Work/WorkOrder/" + link.RecordId + "/WorkOrderAssetList/" + link.AssetAutoNumber;
    }

    /** The asset record with the values its form saved, as a form reads it (action links, title, permissions). */
    private static Map<String, Object> assetForm(MapStore map, MapStore.AssetLink link) {
        JsonNode layer = MapStore.detailLayer(map.setupService(link.ServiceId), link.LayerIndex);
        Map<String, Object> record = new LinkedHashMap<>(link.Values);
        record.putAll(assetRecord(map, link));
        record.put("AssetInventoryID", layer == null ? null : layer.path("AssetInventoryId").asInt());
        record.put("DataUrl", assetFormUrl(link) + "/$actionlinks/");
        record.put("UserFriendlyUniqueValue", link.CommonId);
        record.put("ObjectCanBeEdited", true);
        record.put("ObjectCanBeDeleted", false);
        record.put("DocumentAvailable", false);
        return record;
    }

    private static void assetFormLinks(Call call, MapStore map) throws Exception {
        String url = assetFormUrl(workOrderAsset(call, map));
        List<Map<String, Object>> links = new ArrayList<>();
        for (String[] l : new String[][] { { "View", "GET" }, { "Edit", "PUT" } }) {
            Map<String, Object> link = new LinkedHashMap<>();
            link.put("Name", l[0]);
            link.put("Operation", l[1]);
            link.put("Url", url);
            link.put("ModuleID", 14);
            link.put("IsChild", false);
            link.put("Document", false);
            links.add(link);
        }
        call.json(200, links);
    }

    /** Keeps the form's values; the asset is complete while it has a CompletionDate. */
    private static void saveAssetForm(Call call, MapStore map) throws Exception {
        MapStore.AssetLink link = workOrderAsset(call, map);
        JsonNode body = call.bodyJson();
        synchronized (map) {
            for (Iterator<Map.Entry<String, JsonNode>> it = body.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                link.Values.put(e.getKey(), e.getValue().isNull() ? null : e.getValue().asText());
            }
            String completed = Call.text(body, "CompletionDate");
            link.IsComplete = completed != null && !completed.trim().isEmpty();
            link.CompletionDate = link.IsComplete ? completed : null;
        }
        call.json(200, assetForm(map, link));
    }
}
