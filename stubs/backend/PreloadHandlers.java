// Stand-in for the app's back-end server: the paths the app loads after login (modules, managed menus,
// streets, work order categories, system settings, device-location config and posted locations).
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PreloadHandlers {

    private PreloadHandlers() {}

    static void register(BackEndServer server) {
        DataStore store = server.getStore();

        server.route("GET", store.url("Modules"), true, call -> call.json(200, modules(store)));

        server.route("GET", store.url("ModuleMenus"), true, call -> call.json(200, menus(store)));

        server.route("GET", store.url("Streets") + "$all", true, call -> call.json(200, streets(store)));

        server.route("GET", "Work/WorkOrder/CategoryCode/", true, call -> call.json(200, categories(store)));

        server.route("GET", store.url("SystemSettings") + "{name}", true, call -> {
            String value = store.systemSetting(call.pathParam("name"));
            if (value == null)
                throw new Call.Failure(404, "No system setting " + call.pathParam("name"), false);
            call.text(200, value);
        });

        server.route("GET", store.url("DeviceLocation") + "/Config", true, call -> {
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("LocationTrackingEnabled", call.user().LocationTrackingEnabled);
            config.put("CanEditLocationTracking", call.user().CanEditLocationTracking);
            call.json(200, config);
        });

        server.route("POST", store.url("DeviceLocation"), true, call -> {
            double lat = number(call, "Lat", -90, 90);
            double lon = number(call, "Long", -180, 180);
            double accuracy = number(call, "Accuracy", 0, Double.MAX_VALUE);
            String deviceId = call.query("DeviceId");
            if (deviceId == null || deviceId.isEmpty())
                throw new Call.Failure(400, "DeviceId is required.");
            store.addLocationReport(new DataStore.LocationReport(call.user().Initials, lat, lon, accuracy, deviceId, System.currentTimeMillis()));
            call.noContent();
        });
    }

    /** A query number within bounds; a comma counts as the decimal mark. 400 otherwise. */
    private static double number(Call call, String name, double min, double max) {
        String text = call.query(name);
        try {
            double value = Double.parseDouble(text.trim().replace(',', '.'));
            if (value >= min && value <= max)
                return value;
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Call.Failure(400, name + " must be a number from " + min + " to " + max + ".");
    }

    /** Category headings and modules in Index order; depth counts the headings above an entry. */
    static List<Map<String, Object>> modules(DataStore store) {
        List<DataStore.ModuleEntry> entries = new ArrayList<>(store.modules());
        entries.sort(Comparator.comparingInt(m -> m.Index));
        List<Map<String, Object>> list = new ArrayList<>();
        for (DataStore.ModuleEntry m : entries) {
            boolean isModule = m.ModuleID != 0;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Index", m.Index);
            item.put("ParentIndex", m.ParentIndex);
            item.put("DepthOfMenuItem", depth(entries, m));
            item.put("ModuleID", m.ModuleID);
            item.put("Name", m.Name);
            item.put("ObjectName", m.ObjectName);
            item.put("AssetInventoryId", m.AssetInventoryId);
            item.put("CanAdd", isModule && m.CanAdd);
            item.put("CanEdit", isModule && m.CanEdit);
            item.put("CanDelete", isModule && m.CanDelete);
            item.put("DataUrl", isModule ? Links.data(m) : null);
            item.put("DefaultViewID", isModule ? m.DefaultViewID : null);
            item.put("DefaultViewDefinitionUrl", isModule && m.DefaultViewID != null ? Links.view(m.DefaultViewID) : null);
            item.put("FiltersUrl", isModule && m.DataPath != null ? Links.filters(store, m.ModuleID) : null);
            list.add(item);
        }
        return list;
    }

    private static int depth(List<DataStore.ModuleEntry> entries, DataStore.ModuleEntry entry) {
        int depth = 0;
        int parent = entry.ParentIndex;
        while (parent != 0 && depth <= entries.size()) {
            DataStore.ModuleEntry up = null;
            for (DataStore.ModuleEntry e : entries)
                if (e.Index == parent)
                    up = e;
            if (up == null)
                break;
            depth++;
            parent = up.ParentIndex;
        }
        return depth;
    }

    /** Menus in Order; each item's URLs come from its module, its view or its form. */
    static List<Map<String, Object>> menus(DataStore store) {
        List<DataStore.Menu> seed = new ArrayList<>(store.menus());
        seed.sort(Comparator.comparingInt(m -> m.Order));
        List<Map<String, Object>> list = new ArrayList<>();
        for (DataStore.Menu menu : seed) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (DataStore.MenuItem mi : menu.Items) {
                DataStore.ModuleEntry module = store.module(mi.ModuleID);
                Integer viewId = mi.ViewID != null ? mi.ViewID : module == null ? null : module.DefaultViewID;
                boolean opensView = mi.FormType == 3;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("AutoNumber", mi.AutoNumber);
                item.put("DisplayName", mi.DisplayName);
                item.put("FormType", mi.FormType);
                item.put("ModuleID", mi.ModuleID);
                item.put("ProcessID", mi.ProcessID);
                item.put("MobileViewID", opensView && viewId != null ? viewId : 0);
                // A new-record item names the new record's URL, as a view's Add does ("$new" after the module's data).
                item.put("DataUrl", module == null ? null : Links.data(module) + (opensView ? "" : "$new"));
                item.put("ViewUrl", opensView && viewId != null ? Links.view(viewId) : null);
                item.put("FormUrl", !opensView && mi.FormID != null ? Links.form(mi.FormID) : null);
                items.add(item);
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("ID", menu.ID);
            item.put("Label", menu.Label);
            item.put("Order", menu.Order);
            item.put("MenuItemCount", items.size());
            item.put("Items", items);
            list.add(item);
        }
        return list;
    }

    /** Streets by name, each with its full display name in Street. */
    static List<Map<String, Object>> streets(DataStore store) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DataStore.Street s : store.streets()) {
            StringBuilder full = new StringBuilder();
            for (String part : new String[] { s.PrefixDirection, s.PrefixType, s.Name, s.SuffixType, s.SuffixDirection })
                if (part != null && !part.isEmpty())
                    full.append(full.length() > 0 ? " " : "").append(part);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Street", full.toString());
            item.put("PrefixDirection", s.PrefixDirection);
            item.put("PrefixType", s.PrefixType);
            item.put("Name", s.Name);
            item.put("SuffixType", s.SuffixType);
            item.put("SuffixDirection", s.SuffixDirection);
            list.add(item);
        }
        list.sort(Comparator.comparing((Map<String, Object> m) -> String.valueOf(m.get("Name")).toUpperCase())
                .thenComparing(m -> String.valueOf(m.get("Street")).toUpperCase()));
        return list;
    }

    /** The category tree depth first, codes in order at each level; BranchLevel 1 is the top. */
    static List<Map<String, Object>> categories(DataStore store) {
        List<DataStore.Category> all = new ArrayList<>(store.categories());
        all.sort(Comparator.comparing(c -> c.CodeValue));
        List<Map<String, Object>> list = new ArrayList<>();
        addCategories(all, 0, 1, list);
        return list;
    }

    private static void addCategories(List<DataStore.Category> all, int parentId, int level, List<Map<String, Object>> list) {
        if (level > all.size())
            return;
        for (DataStore.Category c : all) {
            if (c.ParentLevelID != parentId)
                continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("AutoNumber", c.AutoNumber);
            item.put("CodeValue", c.CodeValue);
            item.put("TypeValue", c.TypeValue);
            item.put("BranchLevel", level);
            item.put("ParentLevelID", c.ParentLevelID);
            list.add(item);
            addCategories(all, c.AutoNumber, level + 1, list);
        }
    }
}
