// Stand-in for the app's back-end server: the lookups area (coded value lists, also filtered by a work order
// category through the category relates, the relates themselves, and data-driven lookups: their header
// definition, pages of rows, counts, the values a field shows and the check of a typed value), computed from
// lookups.json. Categories and streets are the preload paths' (PreloadHandlers).
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LookupHandlers {

    private LookupHandlers() {}

    static final class Seed {
        public String _comment;
        public LinkedHashMap<String, List<CodedValue>> CodeTypes = new LinkedHashMap<>();
        public List<LinkedHashMap<String, Object>> CategoryRelates = new ArrayList<>();
        public LinkedHashMap<String, Lookup> Lookups = new LinkedHashMap<>();
    }

    static final class CodedValue {
        public String CodeValue;
        public String TypeValue;
    }

    static final class Lookup {
        public List<String> Headers = new ArrayList<>();
        public String HeaderToPullValueFrom;
        public List<String> DisplayHeaders = new ArrayList<>();
        public List<List<String>> Rows = new ArrayList<>();

        int pullIndex() { return Headers.indexOf(HeaderToPullValueFrom); }
    }

    /** A list's coded values: "Shared/CodeTypes/ProblemCode/". */
    static String codeTypes(String name) {
        return "Shared/CodeTypes/" + name + "/";
    }

    /**
     * A data-driven lookup's rows as the field of the property asks for them ("Definition/", "$Count",
     * "$alternateDisplayValues/", a typed value go after it).
     */
    static String lookup(String name, String property) {
        return "Shared/Lookups/" + name + "/" + property + "/";
    }

    static void register(BackEndServer server) {
        Seed seed = read();

        server.route("GET", codeTypes("{name}"), true, call -> codedValues(call, seed, null, false));
        server.route("GET", codeTypes("{name}") + "$Count", true, call -> codedValues(call, seed, null, true));
        server.route("GET", codeTypes("{name}") + "Category/{category}", true,
                call -> codedValues(call, seed, call.pathParam("category"), false));
        server.route("GET", codeTypes("{name}") + "Category/{category}/$Count", true,
                call -> codedValues(call, seed, call.pathParam("category"), true));
        server.route("GET", server.getStore().url("WorkCategory"), true, call -> call.json(200, seed.CategoryRelates));

        for (String method : new String[] { "GET", "POST" }) {
            server.route(method, lookup("{name}", "{property}") + "Definition", true, call -> {
                Lookup l = lookup(seed, call);
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("Headers", String.join(", ", l.Headers));
                info.put("HeaderToPullValueFrom", l.HeaderToPullValueFrom);
                call.json(200, info);
            });
            server.route(method, lookup("{name}", "{property}"), true, call -> rows(call, lookup(seed, call)));
        }
        server.route("POST", lookup("{name}", "{property}") + "$Count", true, call -> call.json(200, found(lookup(seed, call), call.query("find")).size()));
        server.route("POST", lookup("{name}", "{property}") + "$alternateDisplayValues", true, call -> {
            Lookup l = lookup(seed, call);
            String value = Call.text(call.bodyJson(), call.pathParam("property"));
            List<String> display = new ArrayList<>();
            List<String> row = value == null ? null : row(l, l.pullIndex(), value);
            if (row != null)
                for (String header : l.DisplayHeaders)
                    display.add(row.get(l.Headers.indexOf(header)));
            call.json(200, display);
        });
        // The typed value: the pulled value of the row that has it in any column (any case), else "".
        server.route("POST", lookup("{name}", "{property}") + "{value}", true, call -> {
            Lookup l = lookup(seed, call);
            call.bodyJson();
            List<String> row = null;
            for (int i = 0; i < l.Headers.size() && row == null; i++)
                row = row(l, i, call.pathParam("value"));
            call.text(200, row == null ? "" : row.get(l.pullIndex()));
        });
    }

    private static Seed read() {
        try (InputStream in = LookupHandlers.class.getResourceAsStream("lookups.json")) {
            if (in == null)
                throw new IllegalStateException("backend/lookups.json is not on the class path");
            return new ObjectMapper().readValue(in, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read backend/lookups.json", e);
        }
    }

    // ---- coded values ----

    /**
     * The list's values (those the category's relate names for the list, when a category is given and has a
     * relate) whose code or type starts with StartsWith (any case), ordered by type when OrderBy names Type,
     * else by code; a page of take after skip, or their count.
     */
    private static void codedValues(Call call, Seed seed, String category, boolean count) throws IOException {
        String name = call.pathParam("name");
        List<CodedValue> all = null;
        for (Map.Entry<String, List<CodedValue>> e : seed.CodeTypes.entrySet())
            if (e.getKey().equalsIgnoreCase(name))
                all = e.getValue();
        if (all == null)
            throw new Call.Failure(404, "No coded values " + name);
        List<String> related = category == null ? null : related(seed, category, name);
        String startsWith = call.query("StartsWith") == null ? "" : call.query("StartsWith").toUpperCase();
        List<CodedValue> list = new ArrayList<>();
        for (CodedValue v : all)
            if ((related == null || related.contains(v.CodeValue))
                    && (v.CodeValue.toUpperCase().startsWith(startsWith) || v.TypeValue.toUpperCase().startsWith(startsWith)))
                list.add(v);
        if (count) {
            call.json(200, list.size());
            return;
        }
        String orderBy = call.query("OrderBy") == null ? "" : call.query("OrderBy").trim();
        Comparator<CodedValue> order = orderBy.toUpperCase().startsWith("TYPE")
                ? Comparator.comparing((CodedValue v) -> v.TypeValue.toUpperCase()) : Comparator.comparing((CodedValue v) -> v.CodeValue.toUpperCase());
        list.sort(orderBy.toUpperCase().endsWith("DESC") ? order.reversed() : order);
        call.json(200, page(call, list));
    }

    /** The codes the category's relate lists for the coded value list (ProblemCode: RelatedProblemCodes); null without a relate. */
    @SuppressWarnings("unchecked")
    private static List<String> related(Seed seed, String category, String listName) {
        String member = "Related" + listName.replaceAll("(?i)Code$", "") + "Codes";
        for (Map<String, Object> relate : seed.CategoryRelates)
            if (category.equalsIgnoreCase(String.valueOf(relate.get("CategoryCode")))) {
                Object codes = RecordStore.value(relate, member);
                return codes == null ? new ArrayList<>() : (List<String>) codes;
            }
        return null;
    }

    // ---- data-driven lookups ----

    private static Lookup lookup(Seed seed, Call call) {
        for (Map.Entry<String, Lookup> e : seed.Lookups.entrySet())
            if (e.getKey().equalsIgnoreCase(call.pathParam("name")))
                return e.getValue();
        throw new Call.Failure(404, "No lookup " + call.pathParam("name"));
    }

    /** Rows with find in one of their values (any case). */
    private static List<List<String>> found(Lookup l, String find) {
        List<List<String>> list = new ArrayList<>();
        for (List<String> row : l.Rows)
            if (find == null || find.isEmpty() || row.stream().anyMatch(v -> v.toUpperCase().contains(find.toUpperCase())))
                list.add(row);
        return list;
    }

    /** The found rows ordered by orderby ("column index" and asc or desc), a page of take after skip. */
    private static void rows(Call call, Lookup l) throws IOException {
        if (call.method().equalsIgnoreCase("POST"))
            call.bodyJson();
        List<List<String>> list = found(l, call.query("find"));
        if (call.query("orderby") != null) {
            String[] parts = call.query("orderby").trim().split("\\s+");
            int column = number(parts[0]);
            if (column < 0 || column >= l.Headers.size())
                throw new Call.Failure(400, "orderby must name a column from 0 to " + (l.Headers.size() - 1) + ".");
            Comparator<List<String>> order = Comparator.comparing(row -> row.get(column).toUpperCase());
            list.sort(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? order.reversed() : order);
        }
        call.json(200, page(call, list));
    }

    private static List<String> row(Lookup l, int column, String value) {
        for (List<String> row : l.Rows)
            if (row.get(column).equalsIgnoreCase(value.trim()))
                return row;
        return null;
    }

    // ---- helpers ----

    private static <T> List<T> page(Call call, List<T> list) {
        int skip = call.query("skip") == null ? 0 : number(call.query("skip"));
        int take = call.query("take") == null ? Integer.MAX_VALUE : number(call.query("take"));
        if (skip < 0 || take < 0)
            throw new Call.Failure(400, "take and skip must not be negative.");
        List<T> page = new ArrayList<>();
        for (int i = skip; i < list.size() && page.size() < take; i++)
            page.add(list.get(i));
        return page;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            throw new Call.Failure(400, "Not a number: " + text);
        }
    }
}
