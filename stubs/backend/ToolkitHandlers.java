// Stand-in for the app's back-end server: the toolkits area (a view's tools, those unavailable for a
// selection, the count of records a tool works on, its input dialog's definition and pick lists, and running
// it: the tool changes or adds records by its rule and answers with its actions), computed from toolkits.json
// and RecordStore. RecordHandlers puts a view's tools and the unavailable-tools URL into the view.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the tool definitions once from toolkits.json when the class is loaded, and class
 * initialization fails if that resource is missing or cannot be read. Every tool route finds its
 * tool by the numeric id in the path: an unknown id gives 404 and text that is not a number gives
 * 400. A run first collects the JSON array of input values and checks required inputs, the
 * selection and UnavailableWhen. It then sets fields on each record in scope and, per Create,
 * makes one record per record or one shared record that the others are linked to. It answers with
 * the tool's actions, filled with the made ids. When a required input is missing, the selection is
 * empty or the tool is unavailable, the run still answers status 200, with Successful false and
 * one ShowMessage action; an unknown selected record instead raises a 404.
 */
final class ToolkitHandlers {

    private ToolkitHandlers() {}

    static final class Seed {
        public String _comment;
        public List<Tool> Toolkits = new ArrayList<>();
    }

    static final class Tool {
        public int Id;
        public int ViewId;
        public String Name;
        public String Group;
        public int Order;
        public boolean RequiresSelection;
        public boolean SupportsMultiSelect;
        public boolean ProvideConfirmationPrompt;
        public int ProvideSecondConfirmationPromptIfAffectedRecordsExceeds;
        public String Message;
        public LinkedHashMap<String, Object> Where = new LinkedHashMap<>();
        public LinkedHashMap<String, Object> UnavailableWhen;
        public List<Input> Inputs = new ArrayList<>();
        public LinkedHashMap<String, Object> Set = new LinkedHashMap<>();
        public LinkedHashMap<String, String> SetFromInputs = new LinkedHashMap<>();
        public Create Create;
        public List<LinkedHashMap<String, Object>> Actions = new ArrayList<>();
    }

    static final class Input {
        public String Name;
        public String Label;
        public String FieldType;
        public boolean Required;
        public int Order;
        public String DefaultValue;
        public double MinimumValue;
        public double MaximumValue;
        public int MaximumStringLength;
        public LinkedHashMap<String, Object> Picklist;
    }

    static final class Create {
        public int ModuleId;
        public boolean Each;
        public String DescriptionFormat;
        public LinkedHashMap<String, Object> Values = new LinkedHashMap<>();
    }

    private static final Seed SEED = read();

    private static Seed read() {
        try (InputStream in = ToolkitHandlers.class.getResourceAsStream("toolkits.json")) {
            if (in == null)
                throw new IllegalStateException("backend/toolkits.json is not on the class path");
            return new ObjectMapper().readValue(in, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read backend/toolkits.json", e);
        }
    }

    private static String tool(Object id) {
        return "Shared/Toolkits/" + id + "/";
    }

    /** The view's tools as the view's Tools (ToolkitView). */
    static List<Map<String, Object>> toolsOf(int viewId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Tool t : SEED.Toolkits) {
            if (t.ViewId != viewId)
                continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Name", t.Name);
            item.put("Group", t.Group);
            item.put("Order", t.Order);
            item.put("Enabled", true);
            item.put("HasUI", !t.Inputs.isEmpty());
            item.put("IsConditionallyAvailable", t.UnavailableWhen != null);
            item.put("IsCustom", false);
            item.put("RequiresSelection", t.RequiresSelection);
            item.put("SupportsMultiSelect", t.SupportsMultiSelect);
            item.put("ProvideConfirmationPrompt", t.ProvideConfirmationPrompt);
            item.put("ProvideSecondConfirmationPromptIfAffectedRecordsExceeds", t.ProvideSecondConfirmationPromptIfAffectedRecordsExceeds);
            item.put("UrlforAffectedRecordsCount", tool(t.Id) + "Count");
            item.put("UrlforUIDefinition", tool(t.Id) + "UI");
            item.put("UrlforToolInvocation", tool(t.Id) + "Run");
            list.add(item);
        }
        return list;
    }

    /** The view's URL for the tools unavailable for a selection; null when it has no tools. */
    static String unavailableUrl(int viewId) {
        return toolsOf(viewId).isEmpty() ? null : "Shared/Toolkits/Views/" + viewId + "/Unavailable";
    }

    static void register(BackEndServer server) {
        RecordStore records = RecordStore.of(server);

        server.route("GET", "Shared/Toolkits/Views/{viewId}/Unavailable", true, call -> {
            RecordStore.View view = records.view(number(call.pathParam("viewId")));
            List<String> names = new ArrayList<>();
            for (Tool t : SEED.Toolkits)
                if (view != null && t.ViewId == view.AutoNumber && !available(records, t, selected(records, view, call)))
                    names.add(t.Name);
            call.json(200, names);
        });

        server.route("GET", tool("{id}") + "Count", true, call -> {
            Tool t = find(call);
            call.json(200, scope(records, t, call).size());
        });

        server.route("GET", tool("{id}") + "UI", true, call -> {
            Tool t = find(call);
            List<Map<String, Object>> inputs = new ArrayList<>();
            for (Input in : t.Inputs) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("Name", in.Name);
                item.put("Label", in.Label);
                item.put("FieldType", in.FieldType);
                item.put("Required", in.Required);
                item.put("Enabled", true);
                item.put("Order", in.Order);
                item.put("DefaultValue", in.DefaultValue);
                item.put("MinimumValue", in.MinimumValue);
                item.put("MaximumValue", in.MaximumValue);
                item.put("MaximumStringLength", in.MaximumStringLength);
                item.put("Scale", 0);
                item.put("SupportsMultiSelect", false);
                item.put("UrlForPicklistDefinition", in.Picklist == null ? null : tool(t.Id) + "Picklist/" + in.Name);
                inputs.add(item);
            }
            Map<String, Object> ui = new LinkedHashMap<>();
            ui.put("Message", t.Message);
            ui.put("InputItems", inputs);
            ui.put("ResponseItems", new ArrayList<>());
            call.json(200, ui);
        });

        server.route("GET", tool("{id}") + "Picklist/{input}", true, call -> {
            Input in = input(find(call), call.pathParam("input"));
            if (in == null || in.Picklist == null)
                throw new Call.Failure(404, "No pick list " + call.pathParam("input"));
            Map<String, Object> headers = new LinkedHashMap<>(in.Picklist);
            Object values = headers.remove("Values");
            Map<String, Object> picklist = new LinkedHashMap<>();
            picklist.put("Headers", headers);
            picklist.put("Values", values);
            call.json(200, picklist);
        });

        server.route("POST", tool("{id}") + "Run", true, call -> call.json(200, run(records, find(call), call)));
    }

    // ---- running a tool ----

    /** Checks the inputs and the selection, applies the tool's rule and answers with its actions (ToolResponseView). */
    private static Map<String, Object> run(RecordStore records, Tool t, Call call) throws IOException {
        Map<String, String> inputs = new LinkedHashMap<>();
        String body = call.body().trim();
        if (!body.isEmpty()) {
            JsonNode array = Call.JSON.readTree(body);
            if (array == null || !array.isArray())
                throw new Call.Failure(400, "The request body must be a JSON array of input values.");
            for (JsonNode item : array) {
                JsonNode list = item.get("ValueList");
                String value = list != null && list.isArray() && list.size() > 0 ? list.get(0).asText() : Call.text(item, "Value");
                inputs.put(Call.text(item, "Name"), value);
            }
        }
        for (Input in : t.Inputs)
            if (in.Required && (inputs.get(in.Name) == null || inputs.get(in.Name).isEmpty()))
                return failed(in.Label + " is required.");

        RecordStore.View view = records.view(t.ViewId);
        List<LinkedHashMap<String, Object>> scope = scope(records, t, call);
        if (t.RequiresSelection && scope.isEmpty())
            return failed(t.Name + " needs selected records.");
        if (!available(records, t, scope))
            return failed(t.Name + " is not available for the selected records.");

        int moduleId = view.ModuleId;
        String who = call.user().Initials;
        List<Integer> made = new ArrayList<>();
        for (LinkedHashMap<String, Object> r : scope) {
            int id = ((Number) r.get("AutoNumber")).intValue();
            Map<String, String> values = texts(t.Set);
            for (Map.Entry<String, String> e : t.SetFromInputs.entrySet())
                values.put(e.getKey(), inputs.get(e.getValue()));
            if (!values.isEmpty())
                records.update(moduleId, id, values, true, who);
            if (t.Create != null && (t.Create.Each || made.isEmpty()))
                made.add(((Number) records.add(t.Create.ModuleId, created(t, inputs, scope.size()), who, moduleId, id).get("AutoNumber")).intValue());
            else if (t.Create != null)
                records.link(moduleId, id, t.Create.ModuleId, made.get(0));
        }

        List<Map<String, Object>> actions = new ArrayList<>();
        for (Map<String, Object> a : t.Actions)
            actions.add(action(records, t, a, scope.size(), made));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("Successful", true);
        response.put("Action", actions);
        return response;
    }

    /** A made record's values: the tool's, its description, then the inputs named like the module's fields. */
    private static Map<String, String> created(Tool t, Map<String, String> inputs, int count) {
        Map<String, String> values = texts(t.Create.Values);
        if (t.Create.DescriptionFormat != null)
            values.put("Description", t.Create.DescriptionFormat.replace("{count}", String.valueOf(count)));
        values.putAll(inputs);
        return values;
    }

    private static Map<String, Object> action(RecordStore records, Tool t, Map<String, Object> a, int count, List<Integer> made) {
        Map<String, Object> action = new LinkedHashMap<>();
        String type = String.valueOf(a.get("ActionType"));
        List<String> message = new ArrayList<>();
        if (a.get("Message") instanceof List)
            for (Object line : (List<?>) a.get("Message"))
                message.add(String.valueOf(line).replace("{count}", String.valueOf(count)));
        action.put("ActionType", type);
        action.put("Message", message);
        if ((type.equals("OpenForm") || type.equals("OpenView")) && t.Create != null && !made.isEmpty()) {
            DataStore.ModuleEntry m = records.dataStore().module(t.Create.ModuleId);
            RecordStore.View v = records.defaultView(m.ModuleID);
            StringBuilder ids = new StringBuilder();
            for (Integer id : made)
                ids.append(ids.length() > 0 ? "," : "").append(id);
            action.put("Url", type.equals("OpenForm") ? Links.data(m) + made.get(0) : Links.data(m) + "?Ids=" + ids);
            action.put("ModuleId", m.ModuleID);
            action.put("ViewUrl", Links.view(v.AutoNumber));
            action.put("FormUrl", v.FormId == null ? "" : Links.form(v.FormId));
        }
        return action;
    }

    private static Map<String, Object> failed(String message) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("ActionType", "ShowMessage");
        action.put("Message", List.of(message));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("Successful", false);
        response.put("Action", List.of(action));
        return response;
    }

    // ---- records a tool works on ----

    /** The selected records (SelectedIds) of the tool's view; else, for a tool that needs none, the view's records that match Where. */
    private static List<LinkedHashMap<String, Object>> scope(RecordStore records, Tool t, Call call) {
        RecordStore.View view = records.view(t.ViewId);
        if (t.RequiresSelection || call.query("SelectedIds") != null)
            return selected(records, view, call);
        RecordStore.Filter filter = call.query("filterid") == null ? null : records.filter(view.ModuleId, number(call.query("filterid")));
        List<String> columns = new ArrayList<>();
        for (RecordStore.Column c : view.Columns)
            columns.add(c.PropertyName);
        List<LinkedHashMap<String, Object>> list = new ArrayList<>();
        for (LinkedHashMap<String, Object> r : records.query(new RecordStore.Scope(view.ModuleId, null, null, null), filter, columns,
                call.query("Find"), null, false))
            if (matches(r, t.Where))
                list.add(r);
        return list;
    }

    private static List<LinkedHashMap<String, Object>> selected(RecordStore records, RecordStore.View view, Call call) {
        List<LinkedHashMap<String, Object>> list = new ArrayList<>();
        if (view == null || call.query("SelectedIds") == null)
            return list;
        for (String id : call.query("SelectedIds").split(",")) {
            if (id.trim().isEmpty())
                continue;
            LinkedHashMap<String, Object> r = records.record(view.ModuleId, number(id));
            if (r == null)
                throw new Call.Failure(404, "No record " + id.trim());
            list.add(r);
        }
        return list;
    }

    /** Unavailable when one of the records has the UnavailableWhen values. */
    private static boolean available(RecordStore records, Tool t, List<LinkedHashMap<String, Object>> selection) {
        if (t.UnavailableWhen == null)
            return true;
        for (Map<String, Object> r : selection)
            if (matches(r, t.UnavailableWhen))
                return false;
        return true;
    }

    private static boolean matches(Map<String, Object> r, Map<String, Object> where) {
        for (Map.Entry<String, Object> w : where.entrySet()) {
            String actual = RecordStore.text(RecordStore.value(r, w.getKey()));
            if (actual == null || !actual.equalsIgnoreCase(RecordStore.text(w.getValue())))
                return false;
        }
        return true;
    }

    // ---- helpers ----

    private static Tool find(Call call) {
        int id = number(call.pathParam("id"));
        for (Tool t : SEED.Toolkits)
            if (t.Id == id)
                return t;
        throw new Call.Failure(404, "No tool " + id);
    }

    private static Input input(Tool t, String name) {
        for (Input in : t.Inputs)
            if (in.Name.equalsIgnoreCase(name))
                return in;
        return null;
    }

    private static Map<String, String> texts(Map<String, Object> values) {
        Map<String, String> texts = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet())
            texts.put(e.getKey(), RecordStore.text(e.getValue()));
        return texts;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            throw new Call.Failure(400, "Not a number: " + text);
        }
    }
}
