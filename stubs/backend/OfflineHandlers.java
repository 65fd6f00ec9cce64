// Stand-in for the app's back-end server: what the app downloads to work offline. The offline dashboards
// (dashboards.json's frames with the plugins the app can show offline, trees embedded level by level), the
// records of the data drills and asset trees it names (Offlinejson.svc/?DataDrillIds=…), the list of program
// caches (Offlinejson.svc/files/) and each program cache (a module's views with their columns, forms, fields
// and lookup values (read from this server's own lookup paths, as the app would), a blank record and, for an
// asset inventory, its records) with Last-Modified / If-Modified-Since. Computed from DataStore,
// RecordStore and dashboards.json. A download is not the user's read of a record (RecordStore): going online
// reads each changed record live first and finds the conflicts with what was downloaded from its values.
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class OfflineHandlers {

    private OfflineHandlers() {}

    /** Plugin types the app keeps offline (asset tree, data drill, URL, quick lookup). */
    private static final List<Integer> OFFLINE_TYPES = List.of(2, 3, 7, 8);

    /** A program cache's content hash and the Last-Modified it was served with. */
    private static final class Served {
        String Hash;
        Instant LastModified;
    }

    static void register(BackEndServer server) {
        DataStore store = server.getStore();
        RecordStore records = RecordStore.of(server);
        DashboardHandlers.Data data = DashboardHandlers.load();
        Map<String, Served> served = new HashMap<>();
        String base = Links.slash(store.url("Offlinejson"));

        server.route("GET", base, true, call -> {
            String ids = call.query("DataDrillIds");
            if (ids == null)
                throw new Call.Failure(400, "DataDrillIds is required.");
            call.json(200, drillData(server, data, call.user(), ids));
        });

        server.route("GET", base + "files/", true, call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (DataStore.ModuleEntry m : programs(store, records)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("Url", base + "files/" + m.ObjectName);
                item.put("Name", m.Name);
                item.put("Size", Call.JSON.writeValueAsBytes(programCache(server, records, m, call.header(BackEndServer.TOKEN_HEADER))).length);
                list.add(item);
            }
            call.json(200, list);
        });

        server.route("GET", base + "files/{name}", true, call -> {
            DataStore.ModuleEntry program = null;
            for (DataStore.ModuleEntry m : programs(store, records))
                if (m.ObjectName.equalsIgnoreCase(call.pathParam("name")))
                    program = m;
            if (program == null)
                throw new Call.Failure(404, "No program cache " + call.pathParam("name"));
            byte[] body = Call.JSON.writeValueAsBytes(programCache(server, records, program, call.header(BackEndServer.TOKEN_HEADER)));
            Instant lastModified;
            synchronized (served) {
                Served s = served.computeIfAbsent(program.ObjectName, k -> new Served());
                String hash = hash(body);
                if (s.LastModified == null)
                    s.LastModified = latestStamp(records, program.ModuleID);
                else if (!hash.equals(s.Hash))
                    s.LastModified = Instant.now().isAfter(s.LastModified.plusSeconds(1)) ? Instant.now() : s.LastModified.plusSeconds(1);
                s.Hash = hash;
                lastModified = s.LastModified;
            }
            String stamp = DateTimeFormatter.RFC_1123_DATE_TIME.format(lastModified.atZone(ZoneOffset.UTC));
            Instant since = httpDate(call.header("If-Modified-Since"));
            call.setResponseHeader("Last-Modified", stamp);
            if (since != null && !lastModified.isAfter(since)) {
                call.send(304, null, new byte[0]);
                return;
            }
            call.send(200, "application/json; charset=utf-8", body);
        });
    }

    // ---- offline dashboards ----

    /**
     * The user's dashboards with their frames and the frames' plugins of the asked types (those kept offline),
     * each with its Item: trees with every level embedded (EmbedChildren), URL plugins their link.
     */
    static List<Map<String, Object>> dashboards(BackEndServer server, DashboardHandlers.Data data, DataStore.User user, String types,
                                                boolean embedChildren) {
        List<Integer> wanted = new ArrayList<>();
        for (String t : (types == null ? "2,3,7,8" : types).split(","))
            if (OFFLINE_TYPES.contains(Integer.parseInt(t.trim())))
                wanted.add(Integer.parseInt(t.trim()));
        DataStore store = server.getStore();
        List<Map<String, Object>> list = DashboardHandlers.dashboardsFor(store, user);
        for (Map<String, Object> dash : list) {
            int dashboardId = (Integer) dash.get("AutoNumber");
            List<DashboardHandlers.Frame> frames = new ArrayList<>();
            for (DashboardHandlers.Frame f : data.Frames)
                if (f.Dashboard == dashboardId)
                    frames.add(f);
            frames.sort(Comparator.comparingInt((DashboardHandlers.Frame f) -> f.Sequence).thenComparingInt(f -> f.AutoNumber));
            List<Map<String, Object>> frameItems = new ArrayList<>();
            for (DashboardHandlers.Frame f : frames) {
                List<DashboardHandlers.Plugin> plugins = new ArrayList<>(f.Plugins);
                plugins.sort(Comparator.comparingInt((DashboardHandlers.Plugin p) -> p.Sequence).thenComparingInt(p -> p.AutoNumber));
                List<Map<String, Object>> pluginItems = new ArrayList<>();
                for (DashboardHandlers.Plugin p : plugins) {
                    if (!wanted.contains(p.PluginType))
                        continue;
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("AutoNumber", p.AutoNumber);
                    item.put("Sequence", p.Sequence);
                    item.put("Url", Links.plugin(store, p.AutoNumber));
                    item.put("PluginType", p.PluginType);
                    item.put("Item", p.PluginType == 8 ? null
                            : p.PluginType == 7 ? DashboardHandlers.pluginItem(server, p, user) : tree(server, p, user, embedChildren));
                    pluginItems.add(item);
                }
                Map<String, Object> frame = new LinkedHashMap<>();
                frame.put("AutoNumber", f.AutoNumber);
                frame.put("Name", f.Name);
                frame.put("UserFriendlyName", f.UserFriendlyName);
                frame.put("DashModelID", f.Dashboard);
                frame.put("Sequence", f.Sequence);
                frame.put("OfflineSupport", true);
                frame.put("ItemsUrl", Links.framePlugins(store, f.AutoNumber));
                frame.put("Items", pluginItems);
                frameItems.add(frame);
            }
            dash.put("Items", frameItems);
        }
        return list;
    }

    /** A tree plugin's root with the levels below it (or none but their ItemsUrl when not embedded). */
    private static Map<String, Object> tree(BackEndServer server, DashboardHandlers.Plugin p, DataStore.User user, boolean embedChildren) {
        List<Map<String, Object>> records = DashboardHandlers.scope(server, p, user, new ArrayList<>());
        Map<String, Object> root = node(server, p, records, p.Name, p.OpensView, true);
        root.put("AutoNumber", p.AutoNumber);
        root.put("Name", p.Name);
        addChildren(server, p, user, new ArrayList<>(), root, embedChildren);
        return root;
    }

    /** The node's children by the next level's field: ItemsUrl as on line, Items when embedded. */
    private static void addChildren(BackEndServer server, DashboardHandlers.Plugin p, DataStore.User user, List<String> chosen,
                                    Map<String, Object> parent, boolean embed) {
        List<Map<String, Object>> items = new ArrayList<>();
        parent.put("Items", items);
        if (chosen.size() >= p.Levels.size())
            return;
        StringBuilder url = new StringBuilder(Links.plugin(server.getStore(), p.AutoNumber) + "Items/");
        for (int i = 0; i < chosen.size(); i++)
            url.append(i == 0 ? "?" : "&").append("V").append(i).append("=").append(URLEncoder.encode(chosen.get(i), StandardCharsets.UTF_8));
        parent.put("ItemsUrl", url.toString());
        parent.put("HasChildren", true);
        if (!embed)
            return;
        DashboardHandlers.Level level = p.Levels.get(chosen.size());
        TreeMap<String, List<Map<String, Object>>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map<String, Object> r : DashboardHandlers.scope(server, p, user, chosen))
            groups.computeIfAbsent(DashboardHandlers.token(r, level.Field), k -> new ArrayList<>()).add(r);
        int position = 1;
        for (Map.Entry<String, List<Map<String, Object>>> g : groups.entrySet()) {
            Map<String, Object> child = node(server, p, g.getValue(), DashboardHandlers.display(g.getKey()), level.OpensView, false);
            child.put("AutoNumber", position++);
            List<String> next = new ArrayList<>(chosen);
            next.add(g.getKey());
            addChildren(server, p, user, next, child, true);
            items.add(child);
        }
    }

    /**
     * A PluginChildItem over the records. Offline every node names its records (DataUrl, the app files a node's
     * children under it); one that opens a view also gets the view.
     */
    private static Map<String, Object> node(BackEndServer server, DashboardHandlers.Plugin p, List<Map<String, Object>> records,
                                            String text, boolean opensView, boolean entireDataset) {
        DataStore.ModuleEntry m = server.getStore().module(p.ModuleID);
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> r : records)
            ids.add(String.valueOf(r.get("AutoNumber")));
        boolean everyRecord = entireDataset && p.Mine == null;
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("HasChildren", false);
        item.put("DisplayText", text);
        item.put("ModuleID", m.ModuleID);
        item.put("URLTitle", opensView ? p.Name + " - " + text : null);
        item.put("ViewDefinitionUrl", opensView && p.ViewID != null ? Links.view(p.ViewID) : null);
        item.put("EntireDataset", everyRecord);
        item.put("CommaDelimListofIds", String.join(",", ids));
        item.put("Count", records.size());
        item.put("DataUrl", everyRecord ? Links.data(m) : Links.data(m) + "?Ids=" + String.join(",", ids));
        item.put("ItemsUrl", null);
        return item;
    }

    // ---- the records of data drills and asset trees ----

    /**
     * {BusinessObjects, DataSets} of the named tree plugins: the records in each plugin's scope (an asset
     * inventory's records come in its program cache instead) and one data set per tree node.
     */
    private static Map<String, Object> drillData(BackEndServer server, DashboardHandlers.Data data, DataStore.User user, String ids) {
        RecordStore records = RecordStore.of(server);
        List<Map<String, Object>> objects = new ArrayList<>();
        List<Map<String, Object>> dataSets = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (String text : ids.split(",")) {
            if (text.trim().isEmpty())
                continue;
            DashboardHandlers.Plugin p = treePlugin(server, data, user, text.trim());
            DataStore.ModuleEntry m = server.getStore().module(p.ModuleID);
            if (m.AssetInventoryId == null)
                for (Map<String, Object> r : DashboardHandlers.scope(server, p, user, new ArrayList<>())) {
                    int id = ((Number) r.get("AutoNumber")).intValue();
                    if (seen.contains(m.ModuleID + "|" + id))
                        continue;
                    seen.add(m.ModuleID + "|" + id);
                    objects.add(businessObject(records, m, records.record(m.ModuleID, id)));
                }
            addDataSets(tree(server, p, user, true), m.ModuleID, dataSets);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("BusinessObjects", objects);
        answer.put("DataSets", dataSets);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static void addDataSets(Map<String, Object> node, int moduleId, List<Map<String, Object>> dataSets) {
        Map<String, Object> set = new LinkedHashMap<>();
        set.put("ModuleID", moduleId);
        set.put("RecordIds", node.get("CommaDelimListofIds"));
        set.put("DataUrl", node.get("DataUrl"));
        dataSets.add(set);
        for (Map<String, Object> child : (List<Map<String, Object>>) node.get("Items"))
            addDataSets(child, moduleId, dataSets);
    }

    private static DashboardHandlers.Plugin treePlugin(BackEndServer server, DashboardHandlers.Data data, DataStore.User user, String text) {
        int id;
        try {
            id = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Call.Failure(400, "Not a number: " + text);
        }
        for (DashboardHandlers.Frame f : data.Frames)
            for (DashboardHandlers.Plugin p : f.Plugins)
                if (p.AutoNumber == id && DashboardHandlers.visible(server.getStore(), user, f.Dashboard)) {
                    if (p.PluginType != 2 && p.PluginType != 3)
                        throw new Call.Failure(400, "Plugin " + id + " is neither a data drill nor an asset tree.");
                    return p;
                }
        throw new Call.Failure(404, "No plugin " + id);
    }

    /** OfflineBO: the record as the app reads it, its action links, and what the app searches and looks up. */
    private static Map<String, Object> businessObject(RecordStore records, DataStore.ModuleEntry m, Map<String, Object> r) {
        int id = ((Number) r.get("AutoNumber")).intValue();
        StringBuilder search = new StringBuilder();
        for (RecordStore.View v : records.viewsOf(m.ModuleID))
            for (RecordStore.Column c : v.Columns) {
                Object value = RecordStore.value(r, c.PropertyName);
                if (value != null)
                    search.append(search.length() > 0 ? " " : "").append(value);
            }
        Map<String, Object> bo = new LinkedHashMap<>();
        bo.put("Autonumber", id);
        bo.put("ModuleID", m.ModuleID);
        bo.put("ParentModuleID", 0);
        bo.put("ParentAutonumber", 0);
        bo.put("AssetCommonId", m.AssetInventoryId == null ? null : RecordHandlers.title(records, m, r));
        bo.put("SearchString", search.toString());
        bo.put("ActionLinks", RecordHandlers.recordLinks(records, m, id));
        bo.put("Data", RecordHandlers.shape(records, m, r, null));
        return bo;
    }

    // ---- program caches ----

    /** One program cache per module with a default view, in module order (a child module's views come with its parents'). */
    private static List<DataStore.ModuleEntry> programs(DataStore store, RecordStore records) {
        List<DataStore.ModuleEntry> list = new ArrayList<>();
        for (DataStore.ModuleEntry m : store.modules())
            if (m.ModuleID != 0 && m.DataPath != null && m.ObjectName != null && m.DefaultViewID != null && !records.viewsOf(m.ModuleID).isEmpty())
                list.add(m);
        list.sort(Comparator.comparingInt(m -> m.Index));
        return list;
    }

    /**
     * {BusinessObjects, DataSets, Views}: an asset inventory's records (other modules' records come with the
     * data drills), the module's data set with a blank record for new ones, and the module's views with their
     * columns, forms and child views.
     */
    private static Map<String, Object> programCache(BackEndServer server, RecordStore records, DataStore.ModuleEntry m, String token)
            throws Exception {
        List<Map<String, Object>> objects = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        if (m.AssetInventoryId != null)
            for (LinkedHashMap<String, Object> r : records.records(m.ModuleID)) {
                objects.add(businessObject(records, m, r));
                ids.add(String.valueOf(r.get("AutoNumber")));
            }
        Map<String, Object> set = new LinkedHashMap<>();
        set.put("ModuleID", m.ModuleID);
        set.put("RecordIds", String.join(",", ids));
        set.put("DataUrl", Links.data(m));
        set.put("New", RecordHandlers.shape(records, m, records.blank(m.ModuleID), null));
        set.put("TotalCountForUrl", ids.size());
        List<Map<String, Object>> views = new ArrayList<>();
        for (RecordStore.View v : records.viewsOf(m.ModuleID))
            views.add(cacheView(server, records, v, token, 0));
        Map<String, Object> cache = new LinkedHashMap<>();
        cache.put("BusinessObjects", objects);
        cache.put("DataSets", List.of(set));
        cache.put("Views", views);
        return cache;
    }

    /** A ModuleView with Url, Columns, Form (with Fields and their lookup values) and ChildViews (never null, one level). */
    private static Map<String, Object> cacheView(BackEndServer server, RecordStore records, RecordStore.View v, String token, int depth)
            throws Exception {
        Map<String, Object> view = RecordHandlers.view(records, v);
        view.put("Url", Links.view(v.AutoNumber));
        view.put("Columns", v.Columns);
        DocumentHandlers.offlineView(records, v, view);
        RecordStore.FormDef f = v.FormId == null ? null : records.form(v.FormId);
        if (f != null) {
            Map<String, Object> form = RecordHandlers.form(records, f);
            List<Map<String, Object>> fields = new ArrayList<>();
            for (Map<String, Object> field : f.Fields)
                fields.add(cacheField(server, field, token));
            form.put("Fields", fields);
            view.put("Form", form);
        }
        // A child view's own child views come with its module's program cache.
        List<Map<String, Object>> children = new ArrayList<>();
        if (depth == 0)
            for (Integer childId : v.ChildViews)
                if (records.view(childId) != null)
                    children.add(cacheView(server, records, records.view(childId), token, depth + 1));
        view.put("ChildViews", children);
        return view;
    }

    /**
     * The field with the values of its lookup, as this server answers them at the field's lookup paths: code
     * types and categories, or a value lookup's headers and rows. A lookup the server doesn't answer has none.
     */
    private static Map<String, Object> cacheField(BackEndServer server, Map<String, Object> field, String token) throws Exception {
        Map<String, Object> item = new LinkedHashMap<>(field);
        String type = RecordStore.text(field.get("ComponentType"));
        String lookupUrl = RecordStore.text(field.get("LookupUrl"));
        if (type == null || lookupUrl == null || lookupUrl.isEmpty())
            return item;
        if (CODE_TYPES.contains(type)) {
            JsonNode values = fetch(server, "GET", lookupUrl, token);
            if (values != null && values.isArray())
                item.put("CodeTypeLookupValues", values);
        } else if (type.equals("CategoryComponent") || type.equals("12")) {
            JsonNode values = fetch(server, "GET", lookupUrl, token);
            if (values != null && values.isArray())
                item.put("CategoryCodeLookupValues", values);
        } else if (type.equals("ValueLookupComponent") || type.equals("6")) {
            String definition = RecordStore.text(field.get("LookupDefinitionUrl"));
            String verb = RecordStore.text(field.get("LookupDefinitionVerb"));
            JsonNode headers = definition == null ? null : fetch(server, verb == null ? "GET" : verb, definition, token);
            JsonNode rows = headers == null ? null : fetch(server, verb == null ? "GET" : verb, lookupUrl, token);
            if (headers != null && headers.isObject() && rows != null && rows.isArray()) {
                item.put("Headers", headers);
                item.put("Values", rows);
            }
        }
        return item;
    }

    /** Component types whose lookup is a list of codes and types. */
    private static final List<String> CODE_TYPES = List.of("CodeTypeComponent", "5", "TimeCodeComponent", "31", "SupervisorComponent", "13",
            "ProblemComponent", "15", "ActionComponent", "23", "CauseComponent", "14", "AssignerComponent", "22", "CrewComponent", "24",
            "LeadWorkerComponent", "21", "ClassificationComponent", "25", "EmployeeComponent", "26", "ContractorComponent", "27",
            "FluidComponent", "29", "MaterialComponent", "30", "EquipmentComponent", "28");

    private static final HttpClient SELF = HttpClient.newHttpClient();

    /** What this server answers at the path (a POST sends an empty record), or null when it answers an error. */
    private static JsonNode fetch(BackEndServer server, String method, String path, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.getBaseUrl() + path));
        if (token != null)
            request.header(BackEndServer.TOKEN_HEADER, token);
        if (method.equalsIgnoreCase("POST"))
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}"));
        else
            request.GET();
        HttpResponse<byte[]> response = SELF.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200)
            return null;
        try {
            return Call.JSON.readTree(response.body());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    // ---- Last-Modified ----

    /** The latest LastModified of the module's records (UTC). */
    private static Instant latestStamp(RecordStore records, int moduleId) {
        Instant latest = Instant.EPOCH;
        for (Map<String, Object> r : records.records(moduleId)) {
            try {
                String date = RecordStore.text(r.get("LastModifiedDate"));
                String time = RecordStore.text(r.get("LastModifiedTime"));
                if (date == null)
                    continue;
                LocalDateTime at = LocalDateTime.parse(date.substring(0, 10) + "T" + (time == null ? "00:00:00" : time.substring(11)));
                Instant stamp = at.toInstant(ZoneOffset.UTC);
                if (stamp.isAfter(latest))
                    latest = stamp;
            } catch (RuntimeException e) {
                // a record without a readable stamp does not count
            }
        }
        return latest;
    }

    private static Instant httpDate(String text) {
        if (text == null)
            return null;
        try {
            return ZonedDateTime.parse(text.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String hash(byte[] body) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
