// Stand-in for the app's back-end server: the records area's data (views, forms, filters, recompute rules,
// parent/child links and each module's records), loaded from records.json on the class path and held in
// memory. RecordHandlers serves it; saves change the stored records; tests read them through the public
// readers below (RecordStore.of(server)).
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class RecordStore {

    // ---- seed shapes (field names as in records.json) ----

    public static final class Seed {
        public String _comment;
        public List<NumberRule> Numbers = new ArrayList<>();
        public List<View> Views = new ArrayList<>();
        public List<FormDef> Forms = new ArrayList<>();
        public List<Filter> Filters = new ArrayList<>();
        public List<Rule> Rules = new ArrayList<>();
        public List<Link> Links = new ArrayList<>();
        public LinkedHashMap<String, List<LinkedHashMap<String, Object>>> Records = new LinkedHashMap<>();
    }

    /** An added record whose Field is empty gets String.format(Format, AutoNumber). */
    public static final class NumberRule {
        public int ModuleId;
        public String Field;
        public String Format;
    }

    public static final class View {
        public int AutoNumber;
        public int ModuleId;
        public String Label;
        public String Name;
        public Integer FormId;
        public boolean CanAdd, CanEdit, CanDelete, CanAttachDocuments, CanViewToolkit, CanViewReports, CanCreateRequest,
                CanCreateWorkOrder, CanViewInMap, CanFilter, CanOpenInANewView, CanHaveSignature;
        public List<Integer> ChildViews = new ArrayList<>();
        public List<Column> Columns = new ArrayList<>();
    }

    public static final class Column {
        public String PropertyName;
        public String ColumnName;
        public String FieldType;
        public String Mask;
        public boolean Sortable;
        public boolean IsSecure;
    }

    /** Fields are FormFieldDetail objects, served as they stand. */
    public static final class FormDef {
        public int AutoNumber;
        public int ModuleId;
        public String Label;
        public boolean CanUseShowAll;
        public List<LinkedHashMap<String, Object>> Fields = new ArrayList<>();
    }

    /** Where: field → value; a text value starting with * matches the end of the field's text. */
    public static final class Filter {
        public int KeyID;
        public int ModuleId;
        public String FilterName;
        public String UserName;
        public LinkedHashMap<String, Object> Where = new LinkedHashMap<>();
    }

    /** When field When has a value listed in Values, field Set takes the listed value. */
    public static final class Rule {
        public int ModuleId;
        public String When;
        public String Set;
        public LinkedHashMap<String, Object> Values = new LinkedHashMap<>();
    }

    public static final class Link {
        public int ParentModuleId;
        public int ParentId;
        public int ChildModuleId;
        public int ChildId;

        Link() {}

        Link(int parentModuleId, int parentId, int childModuleId, int childId) {
            ParentModuleId = parentModuleId; ParentId = parentId; ChildModuleId = childModuleId; ChildId = childId;
        }
    }

    /** Which records a list or count covers: a module's, a parent record's children, or listed ids. */
    static final class Scope {
        final int ModuleId;
        final Integer ParentModuleId;
        final Integer ParentId;
        final List<Integer> Ids;

        Scope(int moduleId, Integer parentModuleId, Integer parentId, List<Integer> ids) {
            ModuleId = moduleId; ParentModuleId = parentModuleId; ParentId = parentId; Ids = ids;
        }
    }

    /** The fields the server keeps itself; a save never writes them. */
    static final List<String> SYSTEM_FIELDS = List.of("AutoNumber", "DataUrl", "UserFriendlyUniqueValue", "ObjectCanBeEdited",
            "ObjectCanBeDeleted", "DocumentAvailable", "LastModifiedDate", "LastModifiedTime", "LastModifiedBy");

    private static final Map<BackEndServer, RecordStore> STORES = new WeakHashMap<>();

    private final Seed _seed;
    private final DataStore _store;
    /** "initials|module|id" → the LastModified stamp the user read first since their last save of it. */
    private final Map<String, String> _readStamps = new LinkedHashMap<>();
    /** "module|id" → how many times the record was saved while running. */
    private final Map<String, Long> _versions = new LinkedHashMap<>();

    private RecordStore(Seed seed, DataStore store) {
        _seed = seed;
        _store = store;
    }

    /** Reads backend/records.json from the class path for this server's DataStore. */
    static synchronized RecordStore attach(BackEndServer server) {
        try (InputStream in = RecordStore.class.getResourceAsStream("records.json")) {
            if (in == null)
                throw new IllegalStateException("backend/records.json is not on the class path");
            RecordStore records = new RecordStore(new ObjectMapper().readValue(in, Seed.class), server.getStore());
            STORES.put(server, records);
            return records;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read backend/records.json", e);
        }
    }

    /** The records of a running server. */
    public static synchronized RecordStore of(BackEndServer server) {
        return STORES.get(server);
    }

    DataStore dataStore() { return _store; }

    // ---- definitions (never changed while running) ----

    View view(int viewId) {
        for (View v : _seed.Views)
            if (v.AutoNumber == viewId)
                return v;
        return null;
    }

    List<View> viewsOf(int moduleId) {
        List<View> list = new ArrayList<>();
        for (View v : _seed.Views)
            if (v.ModuleId == moduleId)
                list.add(v);
        return list;
    }

    /** The module's default view (DataStore's DefaultViewID), else its first view. */
    View defaultView(int moduleId) {
        DataStore.ModuleEntry m = _store.module(moduleId);
        View v = m == null || m.DefaultViewID == null ? null : view(m.DefaultViewID);
        if (v == null && !viewsOf(moduleId).isEmpty())
            v = viewsOf(moduleId).get(0);
        return v;
    }

    FormDef form(int formId) {
        for (FormDef f : _seed.Forms)
            if (f.AutoNumber == formId)
                return f;
        return null;
    }

    List<Filter> filtersOf(int moduleId) {
        List<Filter> list = new ArrayList<>();
        for (Filter f : _seed.Filters)
            if (f.ModuleId == moduleId)
                list.add(f);
        return list;
    }

    Filter filter(int moduleId, int keyId) {
        for (Filter f : filtersOf(moduleId))
            if (f.KeyID == keyId)
                return f;
        return null;
    }

    /** Child views of any of the module's views, each child module once. */
    List<View> childViewsOf(int moduleId) {
        List<View> list = new ArrayList<>();
        for (View v : viewsOf(moduleId))
            for (Integer childId : v.ChildViews) {
                View child = view(childId);
                if (child != null && list.stream().noneMatch(c -> c.ModuleId == child.ModuleId))
                    list.add(child);
            }
        return list;
    }

    /** A column is sortable when one of the module's views (or the given view) lists it as sortable. */
    boolean isSortable(int moduleId, Integer viewId, String property) {
        for (View v : viewId != null && view(viewId) != null ? List.of(view(viewId)) : viewsOf(moduleId))
            for (Column c : v.Columns)
                if (c.Sortable && c.PropertyName.equalsIgnoreCase(property))
                    return true;
        return false;
    }

    // ---- reading records ----

    private List<LinkedHashMap<String, Object>> table(int moduleId) {
        return _seed.Records.computeIfAbsent(String.valueOf(moduleId), k -> new ArrayList<>());
    }

    private LinkedHashMap<String, Object> find(int moduleId, int id) {
        for (LinkedHashMap<String, Object> r : table(moduleId))
            if (id == ((Number) r.get("AutoNumber")).intValue())
                return r;
        return null;
    }

    /** A copy of the stored record, or null. */
    public synchronized LinkedHashMap<String, Object> record(int moduleId, int id) {
        LinkedHashMap<String, Object> r = find(moduleId, id);
        return r == null ? null : new LinkedHashMap<>(r);
    }

    /** Copies of the module's stored records in AutoNumber order. */
    public synchronized List<LinkedHashMap<String, Object>> records(int moduleId) {
        List<LinkedHashMap<String, Object>> list = new ArrayList<>();
        for (LinkedHashMap<String, Object> r : table(moduleId))
            list.add(new LinkedHashMap<>(r));
        list.sort(Comparator.comparingInt(r -> ((Number) r.get("AutoNumber")).intValue()));
        return list;
    }

    /** Ids of the child module's records linked to the parent record. */
    public synchronized List<Integer> childIds(int parentModuleId, int parentId, int childModuleId) {
        List<Integer> ids = new ArrayList<>();
        for (Link l : _seed.Links)
            if (l.ParentModuleId == parentModuleId && l.ParentId == parentId && l.ChildModuleId == childModuleId)
                ids.add(l.ChildId);
        return ids;
    }

    /**
     * The records in scope that pass the filter and the search (text contained in one of the fields, any case),
     * ordered by the field (a number or a text) and direction, else by AutoNumber.
     */
    synchronized List<LinkedHashMap<String, Object>> query(Scope scope, Filter filter, Collection<String> searchFields, String find,
                                                           String orderBy, boolean descending) {
        List<Integer> children = scope.ParentId == null ? null : childIds(scope.ParentModuleId, scope.ParentId, scope.ModuleId);
        List<LinkedHashMap<String, Object>> list = new ArrayList<>();
        for (LinkedHashMap<String, Object> r : records(scope.ModuleId)) {
            int id = ((Number) r.get("AutoNumber")).intValue();
            if ((children == null || children.contains(id)) && (scope.Ids == null || scope.Ids.contains(id))
                    && (filter == null || matches(r, filter.Where)) && (find == null || find.isEmpty() || contains(r, searchFields, find)))
                list.add(r);
        }
        if (orderBy != null) {
            Comparator<LinkedHashMap<String, Object>> byField = (a, b) -> compare(value(a, orderBy), value(b, orderBy));
            list.sort(descending ? byField.reversed() : byField);
        }
        return list;
    }

    private static boolean matches(Map<String, Object> record, Map<String, Object> where) {
        for (Map.Entry<String, Object> w : where.entrySet()) {
            String actual = text(value(record, w.getKey()));
            String wanted = text(w.getValue());
            boolean ok = wanted != null && wanted.startsWith("*")
                    ? actual != null && actual.toUpperCase().endsWith(wanted.substring(1).toUpperCase())
                    : wanted == null ? actual == null : wanted.equalsIgnoreCase(actual);
            if (!ok)
                return false;
        }
        return true;
    }

    private static boolean contains(Map<String, Object> record, Collection<String> fields, String find) {
        for (String f : fields == null ? record.keySet() : fields) {
            String t = text(value(record, f));
            if (t != null && t.toUpperCase().contains(find.toUpperCase()))
                return true;
        }
        return false;
    }

    /** A field's value by name, any case. */
    static Object value(Map<String, Object> record, String field) {
        for (Map.Entry<String, Object> e : record.entrySet())
            if (e.getKey().equalsIgnoreCase(field))
                return e.getValue();
        return null;
    }

    static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** Nulls first; numbers by value; texts by any case. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        Double da = number(a), db = number(b);
        if (da != null && db != null)
            return Double.compare(da, db);
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    private static Double number(Object v) {
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- changing records ----

    /** The field names a module's records have (those of its seed records), less the server's own. */
    synchronized List<String> fieldsOf(int moduleId) {
        List<String> names = new ArrayList<>();
        for (LinkedHashMap<String, Object> r : table(moduleId))
            for (String k : r.keySet())
                if (!names.contains(k) && !SYSTEM_FIELDS.contains(k))
                    names.add(k);
        return names;
    }

    /** A text from a save as the type the module's records hold in that field (number, true/false, text). */
    private Object typed(int moduleId, String field, String text) {
        if (text == null)
            return null;
        Object sample = null;
        for (LinkedHashMap<String, Object> r : table(moduleId))
            if (sample == null)
                sample = r.get(field);
        try {
            if (sample instanceof Integer || sample instanceof Long)
                return text.isEmpty() ? null : (Object) Integer.parseInt(text.trim().replaceAll("\\.0+$", ""));
            if (sample instanceof Double)
                return text.isEmpty() ? null : (Object) Double.parseDouble(text.trim());
            if (sample instanceof Boolean)
                return text.isEmpty() ? null : (Object) Boolean.parseBoolean(text.trim());
        } catch (NumberFormatException e) {
            throw new Call.Failure(400, field + " must be a number.");
        }
        return text;
    }

    /** The record with the saved values put over it (null values only when nullWrites) and the rules applied. */
    synchronized LinkedHashMap<String, Object> merged(int moduleId, Map<String, Object> base, Map<String, String> values, boolean nullWrites,
                                                       String changedProperty) {
        LinkedHashMap<String, Object> r = new LinkedHashMap<>(base);
        for (String field : fieldsOf(moduleId)) {
            if (!values.containsKey(field))
                continue;
            String v = values.get(field);
            if (v != null || nullWrites)
                r.put(field, typed(moduleId, field, v));
        }
        for (Rule rule : _seed.Rules)
            if (rule.ModuleId == moduleId && (changedProperty == null || rule.When.equalsIgnoreCase(changedProperty))) {
                String when = text(r.get(rule.When));
                for (Map.Entry<String, Object> e : rule.Values.entrySet())
                    if (when != null && e.getKey().equalsIgnoreCase(when))
                        r.put(rule.Set, e.getValue());
            }
        return r;
    }

    /** Why the record breaks one of its module's rules (a value of the rule's When field it doesn't list), else null. */
    synchronized String refusal(int moduleId, Map<String, Object> r) {
        for (Rule rule : _seed.Rules) {
            String when = rule.ModuleId == moduleId ? text(r.get(rule.When)) : null;
            if (when != null && !when.isEmpty() && rule.Values.keySet().stream().noneMatch(when::equalsIgnoreCase))
                return rule.When + " " + when + " is not one of " + String.join(", ", rule.Values.keySet()) + ".";
        }
        return null;
    }

    /**
     * An empty record of the module, AutoNumber 0: the text fields of its forms hold empty text and the others
     * null, so a new record carries each of its text properties (the app stores a category only from a record
     * that has one).
     */
    synchronized LinkedHashMap<String, Object> blank(int moduleId) {
        List<Object> texts = new ArrayList<>();
        for (FormDef form : _seed.Forms)
            for (Map<String, Object> field : form.Fields)
                if (form.ModuleId == moduleId && "String".equals(field.get("FieldType")))
                    texts.add(field.get("PropertyName"));
        LinkedHashMap<String, Object> r = new LinkedHashMap<>();
        r.put("AutoNumber", 0);
        for (String f : fieldsOf(moduleId))
            r.put(f, texts.contains(f) ? "" : null);
        return r;
    }

    /** Stores a new record (linked to the parent when there is one) and returns a copy. */
    synchronized LinkedHashMap<String, Object> add(int moduleId, Map<String, String> values, String initials, Integer parentModuleId,
                                                   Integer parentId) {
        int id = 1;
        for (LinkedHashMap<String, Object> r : table(moduleId))
            id = Math.max(id, ((Number) r.get("AutoNumber")).intValue() + 1);
        LinkedHashMap<String, Object> r = merged(moduleId, blank(moduleId), values, false, null);
        r.put("AutoNumber", id);
        for (NumberRule n : _seed.Numbers)
            if (n.ModuleId == moduleId && (r.get(n.Field) == null || text(r.get(n.Field)).isEmpty()))
                r.put(n.Field, String.format(n.Format, id));
        stamp(moduleId, r, initials);
        table(moduleId).add(r);
        if (parentId != null)
            _seed.Links.add(new Link(parentModuleId, parentId, moduleId, id));
        return new LinkedHashMap<>(r);
    }

    /** Links a stored child record to a parent record. */
    synchronized void link(int parentModuleId, int parentId, int childModuleId, int childId) {
        _seed.Links.add(new Link(parentModuleId, parentId, childModuleId, childId));
    }

    /** Puts the values over the stored record and returns a copy; null when there is no such record. */
    synchronized LinkedHashMap<String, Object> update(int moduleId, int id, Map<String, String> values, boolean nullWrites, String initials) {
        LinkedHashMap<String, Object> r = find(moduleId, id);
        if (r == null)
            return null;
        LinkedHashMap<String, Object> m = merged(moduleId, r, values, nullWrites, null);
        r.clear();
        r.putAll(m);
        stamp(moduleId, r, initials);
        _readStamps.put(key(initials, moduleId, id), stampOf(moduleId, r));
        return new LinkedHashMap<>(r);
    }

    /** Another user's edit of one field, as a second client would save it. */
    public synchronized void change(int moduleId, int id, String field, Object value, String initials) {
        LinkedHashMap<String, Object> r = find(moduleId, id);
        r.put(field, value);
        stamp(moduleId, r, initials);
    }

    /** Removes the record and its links; false when there is no such record. */
    synchronized boolean delete(int moduleId, int id) {
        boolean removed = table(moduleId).removeIf(r -> ((Number) r.get("AutoNumber")).intValue() == id);
        _seed.Links.removeIf(l -> (l.ParentModuleId == moduleId && l.ParentId == id) || (l.ChildModuleId == moduleId && l.ChildId == id));
        return removed;
    }

    /** Sets LastModified to now and the user, and counts the record's version up. */
    private void stamp(int moduleId, Map<String, Object> r, String initials) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        r.put("LastModifiedDate", now.toLocalDate() + "T00:00:00");
        r.put("LastModifiedTime", "1900-01-01T" + now.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        r.put("LastModifiedBy", initials);
        _versions.merge(moduleId + "|" + r.get("AutoNumber"), 1L, Long::sum);
    }

    // ---- reads and save conflicts ----

    private static String key(String initials, int moduleId, int id) {
        return initials.toUpperCase() + "|" + moduleId + "|" + id;
    }

    /** LastModified, with the record's version so that two saves within a second differ. */
    private String stampOf(int moduleId, Map<String, Object> r) {
        return r.get("LastModifiedDate") + " " + r.get("LastModifiedTime") + " #" + _versions.getOrDefault(moduleId + "|" + r.get("AutoNumber"), 0L);
    }

    /** Notes the record's LastModified as the user's read, unless they read it before and have not saved it since. */
    synchronized void noteRead(String initials, int moduleId, int id) {
        LinkedHashMap<String, Object> r = find(moduleId, id);
        if (r != null)
            _readStamps.putIfAbsent(key(initials, moduleId, id), stampOf(moduleId, r));
    }

    /** The record when someone else saved it after the user's read, else null. */
    synchronized LinkedHashMap<String, Object> changedSinceRead(String initials, int moduleId, int id) {
        LinkedHashMap<String, Object> r = find(moduleId, id);
        String read = _readStamps.get(key(initials, moduleId, id));
        if (r == null || read == null || read.equals(stampOf(moduleId, r)) || initials.equalsIgnoreCase(text(r.get("LastModifiedBy"))))
            return null;
        return new LinkedHashMap<>(r);
    }

    /** The user takes the stored record as read (their answer kept the other changes). */
    synchronized void acceptCurrent(String initials, int moduleId, int id) {
        LinkedHashMap<String, Object> r = find(moduleId, id);
        if (r != null)
            _readStamps.put(key(initials, moduleId, id), stampOf(moduleId, r));
    }
}
