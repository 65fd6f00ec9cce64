// Stand-in for the app's back-end server: the records area (view definitions, columns and child views, forms
// and their fields, module filters, and under each module's data path its records: lists with paging, filter,
// search and order, counts, action links, $new, $nonpersistent, GET/POST/PUT/DELETE (an edit whose value of a
// rule's field the rule doesn't list is refused with the reason), child lists; work orders
// and requests created from selected records, and the views a new record can open in), computed from
// RecordStore.
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class RecordHandlers {

    private RecordHandlers() {}

    /** The deepest path below a module's data path: {id}/{child}/{command}. */
    private static final int MAX_DEPTH = 3;

    static void register(BackEndServer server) {
        RecordStore records = RecordStore.attach(server);
        DataStore store = server.getStore();

        server.route("GET", "Shared/Views/{id}", true, call -> call.json(200, view(records, viewParam(records, call))));
        server.route("GET", "Shared/Views/{id}/Columns", true, call -> call.json(200, viewParam(records, call).Columns));
        server.route("GET", "Shared/Views/{id}/Items", true, call -> {
            List<Map<String, Object>> children = new ArrayList<>();
            for (Integer childId : viewParam(records, call).ChildViews)
                children.add(view(records, records.view(childId)));
            call.json(200, children);
        });

        server.route("GET", "Shared/Forms/{id}", true, call -> call.json(200, form(records, formParam(records, call))));
        server.route("GET", "Shared/Forms/{id}/Items", true, call -> call.json(200, formParam(records, call).Fields));

        server.route("GET", Links.slash(store.url("Filters")) + "{moduleId}", true, call -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (RecordStore.Filter f : records.filtersOf(module(store, intParam(call.pathParam("moduleId"))).ModuleID)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("FilterName", f.FilterName);
                item.put("KeyID", f.KeyID);
                item.put("UserName", f.UserName);
                list.add(item);
            }
            call.json(200, list);
        });

        server.route("GET", "Shared/Views/AvailableLinks/{moduleId}", true, call -> {
            DataStore.ModuleEntry m = module(store, intParam(call.pathParam("moduleId")));
            List<Map<String, Object>> links = new ArrayList<>();
            for (RecordStore.View v : records.viewsOf(m.ModuleID)) {
                Map<String, Object> link = new LinkedHashMap<>();
                link.put("ViewUrl", Links.view(v.AutoNumber));
                link.put("Name", v.Name);
                link.put("IsDefault", m.DefaultViewID != null && m.DefaultViewID == v.AutoNumber);
                link.put("ViewID", v.AutoNumber);
                links.add(link);
            }
            call.json(200, links);
        });

        server.route("POST", "Work/Tools/CreateWorkOrderjson", true, call -> {
            String idList = call.query("IdList");
            List<Integer> ids = new ArrayList<>();
            for (String id : idList == null ? new String[0] : idList.split(","))
                if (!id.trim().isEmpty())
                    ids.add(intParam(id));
            call.json(200, create(records, store, call, WORK_ORDERS, ids));
        });

        server.route("POST", "Work/Tools/CreateRequestjson", true, call -> {
            if (call.query("Id") == null)
                throw new Call.Failure(400, "Id is required.");
            call.json(200, create(records, store, call, REQUESTS, List.of(intParam(call.query("Id")))));
        });

        for (DataStore.ModuleEntry m : store.modules()) {
            if (m.ModuleID == 0 || m.DataPath == null)
                continue;
            StringBuilder path = new StringBuilder(Links.data(m));
            for (int depth = 0; depth <= MAX_DEPTH; depth++) {
                for (String method : new String[] { "GET", "POST", "PUT", "DELETE" })
                    server.route(method, path.toString(), true, call -> data(records, m, call));
                path.append("{s").append(depth).append("}/");
            }
        }
    }

    static final int WORK_ORDERS = 48, REQUESTS = 50;

    /**
     * A new work order (from every given record) or request (from one record) of the module ModuleId, linked to
     * those records as their child, taking its category, address and description from them. CommandResponse
     * {ModuleId, Message, DataUrl (a list of the new record), ItemsUrl (the new record)}.
     */
    private static Map<String, Object> create(RecordStore records, DataStore store, Call call, int targetModuleId, List<Integer> ids) {
        if (call.query("ModuleId") == null)
            throw new Call.Failure(400, "ModuleId is required.");
        DataStore.ModuleEntry from = module(store, intParam(call.query("ModuleId")));
        DataStore.ModuleEntry target = module(store, targetModuleId);
        if (ids.isEmpty())
            throw new Call.Failure(400, "Select at least one record.");
        List<String> titles = new ArrayList<>();
        Map<String, Object> first = null;
        for (int id : ids) {
            Map<String, Object> r = records.record(from.ModuleID, id);
            if (r == null)
                throw new Call.Failure(404, "No record " + id + " in " + from.Name);
            first = first == null ? r : first;
            titles.add(title(records, from, r));
        }
        Map<String, String> values = new LinkedHashMap<>();
        String about = from.Name + " " + String.join(", ", titles);
        values.put("Description", (targetModuleId == WORK_ORDERS ? "Work on " : "Request about ") + about);
        values.put("Status", targetModuleId == WORK_ORDERS ? "OPEN" : "NEW");
        values.put("Street", RecordStore.text(first.get("Street")));
        String today = java.time.LocalDate.now() + "T00:00:00";
        if (targetModuleId == WORK_ORDERS) {
            values.put("Priority", "2");
            values.put("CategoryCode", RecordStore.text(first.get("DefaultWorkOrderCategoryCode")));
            values.put("StartDate", today);
            values.put("AssignedTo", call.user().Initials);
        } else {
            values.put("ReportedDate", today);
            values.put("CallerName", (call.user().FirstName + " " + call.user().LastName).trim());
        }
        LinkedHashMap<String, Object> created = records.add(targetModuleId, values, call.user().Initials, null, null);
        int newId = ((Number) created.get("AutoNumber")).intValue();
        for (int id : ids)
            records.link(from.ModuleID, id, targetModuleId, newId);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("ModuleId", targetModuleId);
        response.put("Message", target.ObjectName.replaceAll("([a-z])([A-Z])", "$1 $2") + " " + title(records, target, created) + " created.");
        response.put("DataUrl", Links.data(target) + "?Ids=" + newId);
        response.put("ItemsUrl", Links.data(target) + newId);
        return response;
    }

    // ---- views, forms ----

    private static RecordStore.View viewParam(RecordStore records, Call call) {
        RecordStore.View v = records.view(intParam(call.pathParam("id")));
        if (v == null)
            throw new Call.Failure(404, "No view " + call.pathParam("id"));
        return v;
    }

    private static RecordStore.FormDef formParam(RecordStore records, Call call) {
        RecordStore.FormDef f = records.form(intParam(call.pathParam("id")));
        if (f == null)
            throw new Call.Failure(404, "No form " + call.pathParam("id"));
        return f;
    }

    /** A ModuleView: the view's flags (each also needing the module's permission) and the URLs of its parts. */
    static Map<String, Object> view(RecordStore records, RecordStore.View v) {
        DataStore.ModuleEntry m = records.dataStore().module(v.ModuleId);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("AutoNumber", v.AutoNumber);
        item.put("ModuleId", v.ModuleId);
        item.put("Label", v.Label);
        item.put("Name", v.Name);
        item.put("FormId", v.FormId);
        item.put("CanAdd", v.CanAdd && m.CanAdd);
        item.put("CanEdit", v.CanEdit && m.CanEdit);
        item.put("CanDelete", v.CanDelete && m.CanDelete);
        item.put("CanAttachDocuments", v.CanAttachDocuments);
        item.put("CanViewToolkit", v.CanViewToolkit);
        item.put("CanViewReports", v.CanViewReports);
        item.put("CanCreateRequest", v.CanCreateRequest);
        item.put("CanCreateWorkOrder", v.CanCreateWorkOrder);
        item.put("CanViewInMap", v.CanViewInMap);
        item.put("CanViewSecureFields", false);
        item.put("CanFilter", v.CanFilter);
        item.put("CanOpenInANewView", v.CanOpenInANewView);
        item.put("CanHaveSignature", v.CanHaveSignature);
        item.put("URLUsedToFetch", Links.view(v.AutoNumber));
        item.put("SignatureURL", v.CanHaveSignature ? Links.signatures(v.ModuleId) : null);
        item.put("ItemsUrl", Links.view(v.AutoNumber) + "Items/");
        item.put("ColumnsUrl", Links.view(v.AutoNumber) + "Columns/");
        item.put("DataUrl", Links.data(m));
        item.put("FormUrl", v.FormId == null ? null : Links.form(v.FormId));
        item.put("UrlForRootChildView", Links.view(v.AutoNumber));
        item.put("UrlForListOfConditionallyUnavailableTools", ToolkitHandlers.unavailableUrl(v.AutoNumber));
        item.put("ReportsURL", v.CanViewReports ? Links.reports(v.ModuleId) : null);
        item.put("OfflineReports", new ArrayList<>());
        item.put("AvailableSignatures", new ArrayList<>());
        item.put("Tools", ToolkitHandlers.toolsOf(v.AutoNumber));
        return item;
    }

    /** A Form: its module's data URL and permissions and the URL of its fields. */
    static Map<String, Object> form(RecordStore records, RecordStore.FormDef f) {
        DataStore.ModuleEntry m = records.dataStore().module(f.ModuleId);
        RecordStore.View v = records.defaultView(f.ModuleId);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("DataUrl", Links.data(m));
        item.put("ItemsUrl", Links.form(f.AutoNumber) + "Items/");
        item.put("Label", f.Label);
        item.put("ModuleId", f.ModuleId);
        item.put("CanAdd", m.CanAdd);
        item.put("CanAttachDocuments", v != null && v.CanAttachDocuments);
        item.put("CanCreateRequest", v != null && v.CanCreateRequest);
        item.put("CanCreateWorkOrder", v != null && v.CanCreateWorkOrder);
        item.put("CanDelete", m.CanDelete);
        item.put("CanUseShowAll", f.CanUseShowAll);
        item.put("CanViewInMap", v != null && v.CanViewInMap);
        item.put("CanViewSecureFields", false);
        item.put("AutoNumber", f.AutoNumber);
        return item;
    }

    // ---- records under a module's data path ----

    /** A set of records the path names: the module's, or a parent record's children of a module. */
    private static final class Collection {
        DataStore.ModuleEntry Module;
        Integer ParentModuleId;
        Integer ParentId;
        String Path;
    }

    /**
     * {path} list / add; {path}$Count; {path}$actionlinks; {path}$new; {path}$nonpersistent; {path}{id} record;
     * {path}{id}/$actionlinks; {path}{id}/$nonpersistent; {path}{id}/{child object name}/… a child collection.
     */
    private static void data(RecordStore records, DataStore.ModuleEntry m, Call call) throws Exception {
        String[] all = call.path().split("/");
        int base = Links.data(m).split("/").length;
        List<String> rest = new ArrayList<>();
        for (int i = base; i < all.length; i++)
            rest.add(all[i]);

        Collection c = new Collection();
        c.Module = m;
        c.Path = Links.data(m);
        if (rest.size() >= 2 && !rest.get(0).startsWith("$") && !rest.get(1).startsWith("$")) {
            int parentId = intParam(rest.get(0));
            if (records.record(m.ModuleID, parentId) == null)
                throw new Call.Failure(404, "No record " + parentId + " in " + m.Name);
            DataStore.ModuleEntry child = null;
            for (RecordStore.View v : records.childViewsOf(m.ModuleID)) {
                DataStore.ModuleEntry cm = records.dataStore().module(v.ModuleId);
                if (cm != null && cm.ObjectName != null && cm.ObjectName.equalsIgnoreCase(rest.get(1)))
                    child = cm;
            }
            if (child == null)
                throw new Call.Failure(404, "No child list " + rest.get(1) + " of " + m.Name);
            c.Module = child;
            c.ParentModuleId = m.ModuleID;
            c.ParentId = parentId;
            c.Path = Links.data(m) + parentId + "/" + child.ObjectName + "/";
            rest = rest.subList(2, rest.size());
        }

        String method = call.method().toUpperCase();
        String first = rest.isEmpty() ? null : rest.get(0);
        String second = rest.size() > 1 ? rest.get(1) : null;
        if (rest.size() > 2)
            throw new Call.Failure(404, "Not found: " + call.path(), false);

        if (first == null) {
            if (method.equals("GET"))
                list(records, c, call);
            else if (method.equals("POST"))
                add(records, c, call);
            else
                throw new Call.Failure(405, "Method not allowed: " + call.path(), false);
        } else if (first.equalsIgnoreCase("$Count") && second == null && method.equals("GET")) {
            call.json(200, select(records, c, call).size());
        } else if (first.equalsIgnoreCase("$actionlinks") && second == null && method.equals("GET")) {
            call.json(200, collectionLinks(c));
        } else if (first.equalsIgnoreCase("$new") && second == null && method.equals("GET")) {
            call.json(200, shape(records, c.Module, records.blank(c.Module.ModuleID), c));
        } else if (first.equalsIgnoreCase("$nonpersistent") && second == null && method.equals("POST")) {
            LinkedHashMap<String, Object> r = records.merged(c.Module.ModuleID, records.blank(c.Module.ModuleID), values(call), false, call.query("Property"));
            call.json(200, shape(records, c.Module, r, c));
        } else if (!first.startsWith("$") && c.ParentId == null) {
            int id = intParam(first);
            if (records.record(m.ModuleID, id) == null)
                throw new Call.Failure(404, "No record " + id + " in " + m.Name);
            if (second == null)
                record(records, m, id, call);
            else if (second.equalsIgnoreCase("$actionlinks") && method.equals("GET"))
                call.json(200, recordLinks(records, m, id));
            else if (second.equalsIgnoreCase("$nonpersistent") && method.equals("PUT")) {
                LinkedHashMap<String, Object> r = records.merged(m.ModuleID, records.record(m.ModuleID, id), values(call),
                        "TRUE".equalsIgnoreCase(call.query("NULLWRITES")), call.query("Property"));
                call.json(200, shape(records, m, r, null));
            } else
                throw new Call.Failure(404, "Not found: " + call.path(), false);
        } else {
            throw new Call.Failure(404, "Not found: " + call.path(), false);
        }
    }

    /** take/skip (take MAX or none: all) of the records that filterid, ViewId+Find, Ids select, in orderby order. */
    private static void list(RecordStore records, Collection c, Call call) throws Exception {
        List<LinkedHashMap<String, Object>> selected = select(records, c, call);
        String take = call.query("take");
        int skip = call.query("skip") == null ? 0 : nonNegative(call, "skip");
        int count = take == null || take.equalsIgnoreCase("MAX") ? Integer.MAX_VALUE : nonNegative(call, "take");
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = skip; i < selected.size() && page.size() < count; i++)
            page.add(shape(records, c.Module, selected.get(i), null));
        call.json(200, page);
    }

    private static List<LinkedHashMap<String, Object>> select(RecordStore records, Collection c, Call call) {
        int moduleId = c.Module.ModuleID;
        RecordStore.Filter filter = null;
        if (call.query("filterid") != null) {
            filter = records.filter(moduleId, intParam(call.query("filterid")));
            if (filter == null)
                throw new Call.Failure(400, "There is no filter " + call.query("filterid") + " for " + c.Module.Name + ".");
        }
        Integer viewId = call.query("ViewId") == null ? null : intParam(call.query("ViewId"));
        RecordStore.View view = viewId == null ? null : records.view(viewId);
        if (viewId != null && (view == null || view.ModuleId != moduleId))
            throw new Call.Failure(400, "There is no view " + viewId + " for " + c.Module.Name + ".");
        List<String> searchFields = null;
        if (view != null) {
            searchFields = new ArrayList<>();
            for (RecordStore.Column col : view.Columns)
                searchFields.add(col.PropertyName);
        }
        String orderBy = null;
        boolean descending = false;
        if (call.query("orderby") != null) {
            String[] parts = call.query("orderby").trim().split("\\s+");
            orderBy = parts[0];
            descending = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            if (parts.length > 2 || (parts.length == 2 && !parts[1].matches("(?i)asc|desc")))
                throw new Call.Failure(400, "orderby must be a column and asc or desc.");
            if (!records.isSortable(moduleId, viewId, orderBy))
                throw new Call.Failure(400, "The column " + orderBy + " can't be sorted.");
        }
        List<Integer> ids = null;
        // idlist (the lists the map opens on the records it created) names ids as Ids does.
        String listed = call.query("Ids") != null ? call.query("Ids") : call.query("idlist");
        if (listed != null) {
            ids = new ArrayList<>();
            for (String id : listed.split(","))
                ids.add(intParam(id.trim()));
        }
        return records.query(new RecordStore.Scope(moduleId, c.ParentModuleId, c.ParentId, ids), filter, searchFields, call.query("Find"),
                orderBy, descending);
    }

    private static void record(RecordStore records, DataStore.ModuleEntry m, int id, Call call) throws Exception {
        String who = call.user().Initials;
        switch (call.method().toUpperCase()) {
            case "GET":
                records.noteRead(who, m.ModuleID, id);
                call.json(200, shape(records, m, records.record(m.ModuleID, id), null));
                return;
            case "PUT": {
                if (!m.CanEdit)
                    throw new Call.Failure(403, "Records of " + m.Name + " can't be edited.");
                Map<String, String> values = values(call);
                LinkedHashMap<String, Object> changed = records.changedSinceRead(who, m.ModuleID, id);
                String answer = changed == null ? null : conflictAnswer(call, conflictId(m, id));
                if (changed != null && answer == null) {
                    call.json(409, conflict(records, m, id, changed));
                    return;
                }
                if ("2".equals(answer)) {
                    records.acceptCurrent(who, m.ModuleID, id);
                    call.json(200, shape(records, m, changed, null));
                    return;
                }
                String refused = records.refusal(m.ModuleID, records.merged(m.ModuleID, records.record(m.ModuleID, id), values,
                        "TRUE".equalsIgnoreCase(call.query("NULLWRITES")), null));
                if (refused != null)
                    throw new Call.Failure(400, refused);
                LinkedHashMap<String, Object> r = records.update(m.ModuleID, id, values, "TRUE".equalsIgnoreCase(call.query("NULLWRITES")), who);
                call.json(200, shape(records, m, r, null));
                return;
            }
            case "DELETE":
                if (!m.CanDelete)
                    throw new Call.Failure(403, "Records of " + m.Name + " can't be deleted.");
                records.delete(m.ModuleID, id);
                call.noContent();
                return;
            default:
                throw new Call.Failure(405, "Method not allowed: " + call.path(), false);
        }
    }

    private static void add(RecordStore records, Collection c, Call call) throws Exception {
        if (!c.Module.CanAdd)
            throw new Call.Failure(403, "Records of " + c.Module.Name + " can't be added.");
        LinkedHashMap<String, Object> r = records.add(c.Module.ModuleID, values(call), call.user().Initials, c.ParentModuleId, c.ParentId);
        call.json(200, shape(records, c.Module, r, null));
    }

    private static String conflictId(DataStore.ModuleEntry m, int id) {
        return "Changed-" + m.ModuleID + "-" + id;
    }

    /** The choice the request's conflict header (its name ends with CONFLICT) gives for the conflict, else null. */
    private static String conflictAnswer(Call call, String conflictId) {
        for (Map.Entry<String, List<String>> h : call.headers().entrySet())
            if (h.getKey() != null && h.getKey().toUpperCase().endsWith("CONFLICT"))
                for (String value : h.getValue())
                    for (String pair : value.split(",")) {
                        String[] kv = pair.split(":", 2);
                        if (kv.length == 2 && kv[0].trim().equals(conflictId))
                            return kv[1].trim();
                    }
        return null;
    }

    /** SaveResponse {Object, Conflicts[ConflictId, Message, ChoiceType, Choices[Description, ChoiceId]]}. */
    private static Map<String, Object> conflict(RecordStore records, DataStore.ModuleEntry m, int id, Map<String, Object> changed) {
        List<Map<String, Object>> choices = new ArrayList<>();
        String[] descriptions = { "Save my changes over theirs", "Keep their changes" };
        for (int i = 0; i < descriptions.length; i++) {
            Map<String, Object> choice = new LinkedHashMap<>();
            choice.put("Description", descriptions[i]);
            choice.put("ChoiceId", i + 1);
            choices.add(choice);
        }
        Map<String, Object> conflict = new LinkedHashMap<>();
        conflict.put("ConflictId", conflictId(m, id));
        conflict.put("Message", title(records, m, changed) + " was changed by " + changed.get("LastModifiedBy") + " after you opened it.");
        conflict.put("ChoiceType", "Choice");
        conflict.put("Choices", choices);
        List<Map<String, Object>> conflicts = new ArrayList<>();
        conflicts.add(conflict);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("Object", null);
        response.put("Conflicts", conflicts);
        return response;
    }

    /** The body's members as texts (null stays null); 400 when it is not a JSON object. */
    private static Map<String, String> values(Call call) throws Exception {
        JsonNode body = call.bodyJson();
        Map<String, String> values = new LinkedHashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = body.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            values.put(e.getKey(), e.getValue().isNull() ? null : e.getValue().isValueNode() ? e.getValue().asText() : e.getValue().toString());
        }
        return values;
    }

    // ---- record and link shapes ----

    /** A record as the app reads it: its fields plus AutoNumber, DataUrl (its action links), title and permissions. */
    static Map<String, Object> shape(RecordStore records, DataStore.ModuleEntry m, Map<String, Object> r, Collection newIn) {
        int id = ((Number) r.get("AutoNumber")).intValue();
        Map<String, Object> item = new LinkedHashMap<>(r);
        item.put("AutoNumber", id);
        item.put("DataUrl", id > 0 ? Links.data(m) + id + "/$actionlinks/" : (newIn == null ? Links.data(m) : newIn.Path) + "$actionlinks/");
        item.put("UserFriendlyUniqueValue", id > 0 ? title(records, m, r) : null);
        item.put("ObjectCanBeEdited", m.CanEdit || id <= 0);
        item.put("ObjectCanBeDeleted", m.CanDelete);
        item.put("DocumentAvailable", id > 0 && DocumentHandlers.hasDocuments(records, m.ModuleID, id));
        return item;
    }

    /** The record's value in the first column of its module's default view. */
    static String title(RecordStore records, DataStore.ModuleEntry m, Map<String, Object> r) {
        RecordStore.View v = records.defaultView(m.ModuleID);
        Object t = v == null || v.Columns.isEmpty() ? null : RecordStore.value(r, v.Columns.get(0).PropertyName);
        return t == null ? m.Name + " " + r.get("AutoNumber") : String.valueOf(t);
    }

    private static Map<String, Object> link(String name, String operation, String url, int moduleId, boolean isChild) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("Name", name);
        l.put("Operation", operation);
        l.put("Url", url);
        l.put("ModuleID", moduleId);
        l.put("IsChild", isChild);
        l.put("Document", false);
        return l;
    }

    private static List<Map<String, Object>> collectionLinks(Collection c) {
        List<Map<String, Object>> links = new ArrayList<>();
        if (c.Module.CanAdd)
            links.add(link("Add", "POST", c.Path, c.Module.ModuleID, false));
        return links;
    }

    static List<Map<String, Object>> recordLinks(RecordStore records, DataStore.ModuleEntry m, int id) {
        String url = Links.data(m) + id;
        List<Map<String, Object>> links = new ArrayList<>();
        links.add(link("View", "GET", url, m.ModuleID, false));
        if (m.CanEdit)
            links.add(link("Edit", "PUT", url, m.ModuleID, false));
        if (m.CanDelete)
            links.add(link("Delete", "DELETE", url, m.ModuleID, false));
        for (RecordStore.View child : records.childViewsOf(m.ModuleID)) {
            DataStore.ModuleEntry cm = records.dataStore().module(child.ModuleId);
            links.add(link("View " + child.Label, "GET", url + "/" + cm.ObjectName + "/", cm.ModuleID, true));
        }
        links.add(link("Open In A New View", "GET", Links.data(m) + "?Ids=" + id, m.ModuleID, false));
        links.addAll(DocumentHandlers.recordLinks(records, m, id));
        return links;
    }

    // ---- helpers ----

    private static DataStore.ModuleEntry module(DataStore store, int moduleId) {
        DataStore.ModuleEntry m = store.module(moduleId);
        if (m == null)
            throw new Call.Failure(404, "No module " + moduleId);
        return m;
    }

    private static int intParam(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            throw new Call.Failure(400, "Not a number: " + text);
        }
    }

    private static int nonNegative(Call call, String name) {
        int n = intParam(call.query(name));
        if (n < 0)
            throw new Call.Failure(400, name + " must not be negative.");
        return n;
    }
}
