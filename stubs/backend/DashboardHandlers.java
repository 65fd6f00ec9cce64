// Stand-in for the app's back-end server: dashboard paths (the signed-in user's dashboard list, each
// dashboard's frames, each frame's plugins, the plugins' settings, tree children with counts computed from
// RecordStore's records, RSS entries read from the RSS feed this server serves itself, and the pages that
// feed entries and URL plugins link to), from dashboards.json on the class path. The offline dashboard list
// (Offline=true) is OfflineHandlers'.
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

final class DashboardHandlers {

    private DashboardHandlers() {}

    // ---- dashboards.json shapes ----

    public static final class Data {
        public String _comment;
        public List<Frame> Frames = new ArrayList<>();
        public List<Feed> Feeds = new ArrayList<>();
        public LinkedHashMap<String, String> Pages = new LinkedHashMap<>();
    }

    /** Dashboard is the AutoNumber of a dashboard in seed.json. */
    public static final class Frame {
        public int AutoNumber;
        public int Dashboard;
        public String Name;
        public String UserFriendlyName;
        public int Sequence;
        public boolean OfflineSupport;
        public List<Plugin> Plugins = new ArrayList<>();
    }

    /** 1 RSS (Feed, MaxFeeds, Show…/Link…), 2 asset tree, 3 data drill, 10 time summary (trees), 7 URL (URLTitle, Page), 8 quick lookup (Caption). */
    public static final class Plugin {
        public int AutoNumber;
        public int Sequence;
        public int PluginType;
        public Integer Feed;
        public Integer MaxFeeds;
        public boolean ShowTitle;
        public boolean LinkTitle;
        public boolean ShowDescription;
        public String Name;
        public String URLTitle;
        public String Page;
        public String Caption;
        public int ModuleID;
        public Integer ViewID;
        public boolean OpensView;
        public String Mine;
        public List<Level> Levels = new ArrayList<>();
    }

    public static final class Level {
        public String Field;
        public boolean OpensView;
    }

    public static final class Feed {
        public int Id;
        public String Title;
        public List<Entry> Entries = new ArrayList<>();
    }

    public static final class Entry {
        public String Title;
        public String Page;
        public String Description;
    }

    private static final String NO_VALUE = "(none)";

    /** Reads the feeds (one client for every server in the process). */
    private static final HttpClient FEED_CLIENT = HttpClient.newHttpClient();

    static void register(BackEndServer server) {
        DataStore store = server.getStore();
        Data data = load();

        // {Dashboards}/Dashboards/?Types=1,2,3,7,8,10 (plugin types the client can show).
        server.route("GET", Links.dashboards(store), true, call -> {
            String types = call.query("Types");
            if (types != null && !types.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)*"))
                throw new Call.Failure(400, "Types must be a comma-separated list of numbers.");
            if ("true".equalsIgnoreCase(call.query("Offline"))) {
                call.json(200, OfflineHandlers.dashboards(server, data, call.user(), types, "true".equalsIgnoreCase(call.query("EmbedChildren"))));
                return;
            }
            call.json(200, dashboardsFor(store, call.user()));
        });

        server.route("GET", Links.dashboards(store) + "{id}/Frames/", true, call -> {
            int dashboardId = number(call.pathParam("id"));
            if (!visible(store, call.user(), dashboardId))
                throw new Call.Failure(404, "No dashboard " + dashboardId);
            List<Frame> frames = new ArrayList<>();
            for (Frame f : data.Frames)
                if (f.Dashboard == dashboardId)
                    frames.add(f);
            frames.sort(Comparator.comparingInt((Frame f) -> f.Sequence).thenComparingInt(f -> f.AutoNumber));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Frame f : frames) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("AutoNumber", f.AutoNumber);
                item.put("Name", f.Name);
                item.put("UserFriendlyName", f.UserFriendlyName);
                item.put("DashModelID", f.Dashboard);
                item.put("Sequence", f.Sequence);
                item.put("OfflineSupport", f.OfflineSupport);
                item.put("ItemsUrl", Links.framePlugins(store, f.AutoNumber));
                list.add(item);
            }
            call.json(200, list);
        });

        server.route("GET", Links.framePlugins(store, "{id}"), true, call -> {
            Frame f = frame(store, data, call.user(), number(call.pathParam("id")));
            List<Plugin> plugins = new ArrayList<>(f.Plugins);
            plugins.sort(Comparator.comparingInt((Plugin p) -> p.Sequence).thenComparingInt(p -> p.AutoNumber));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Plugin p : plugins) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("AutoNumber", p.AutoNumber);
                item.put("Sequence", p.Sequence);
                item.put("Url", Links.plugin(store, p.AutoNumber));
                item.put("PluginType", p.PluginType);
                list.add(item);
            }
            call.json(200, list);
        });

        server.route("GET", Links.plugin(store, "{id}"), true, call -> {
            Plugin p = plugin(store, data, call.user(), number(call.pathParam("id")));
            call.json(200, pluginItem(server, p, call.user()));
        });

        // Tree children: V0, V1, … are the values chosen at the levels above; take/skip page them.
        server.route("GET", Links.plugin(store, "{id}") + "Items/", true, call -> {
            Plugin p = plugin(store, data, call.user(), number(call.pathParam("id")));
            if (p.PluginType != 2 && p.PluginType != 3 && p.PluginType != 10)
                throw new Call.Failure(404, "Plugin " + p.AutoNumber + " has no tree.");
            List<String> chosen = new ArrayList<>();
            while (call.query("V" + chosen.size()) != null)
                chosen.add(call.query("V" + chosen.size()));
            if (chosen.size() >= p.Levels.size())
                throw new Call.Failure(404, "No level " + (chosen.size() + 1) + " in plugin " + p.AutoNumber);
            List<Map<String, Object>> children = children(server, p, call.user(), chosen);
            int skip = call.query("skip") == null ? 0 : number(call.query("skip"));
            int take = call.query("take") == null ? Integer.MAX_VALUE : number(call.query("take"));
            call.json(200, children.subList(Math.min(skip, children.size()), (int) Math.min((long) skip + take, children.size())));
        });

        // RSS entries: the plugin's feed is read over HTTP, as from any feed, and turned into entries.
        server.route("GET", Links.plugin(store, "{id}") + "Entries/", true, call -> {
            Plugin p = plugin(store, data, call.user(), number(call.pathParam("id")));
            if (p.PluginType != 1 || p.Feed == null)
                throw new Call.Failure(404, "Plugin " + p.AutoNumber + " has no feed.");
            call.json(200, readFeed(server.getBaseUrl() + Links.feed(p.Feed)));
        });

        server.route("GET", Links.feed("{id}"), false, call -> {
            int feedId = number(call.pathParam("id"));
            for (Feed feed : data.Feeds)
                if (feed.Id == feedId) {
                    call.send(200, "application/rss+xml; charset=utf-8", rss(server, feed).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            throw new Call.Failure(404, "No feed " + feedId, false);
        });

        server.route("GET", Links.page("{name}"), false, call -> {
            String page = data.Pages.get(call.pathParam("name"));
            if (page == null)
                throw new Call.Failure(404, "No page " + call.pathParam("name"), false);
            call.send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
    }

    static Data load() {
        try (InputStream in = DashboardHandlers.class.getResourceAsStream("dashboards.json")) {
            if (in == null)
                throw new IllegalStateException("backend/dashboards.json is not on the class path");
            return new ObjectMapper().readValue(in, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read backend/dashboards.json", e);
        }
    }

    /** The dashboards the user may see, by Sequence then AutoNumber. */
    static List<Map<String, Object>> dashboardsFor(DataStore store, DataStore.User user) {
        List<DataStore.DashboardEntry> seen = new ArrayList<>();
        for (DataStore.DashboardEntry d : store.dashboards()) {
            boolean forUser = d.Users == null || d.Users.isEmpty();
            if (!forUser)
                for (String initials : d.Users)
                    forUser |= initials.equalsIgnoreCase(user.Initials);
            if (forUser)
                seen.add(d);
        }
        seen.sort(Comparator.comparingInt((DataStore.DashboardEntry d) -> d.Sequence).thenComparingInt(d -> d.AutoNumber));
        List<Map<String, Object>> list = new ArrayList<>();
        for (DataStore.DashboardEntry d : seen) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("AutoNumber", d.AutoNumber);
            item.put("Name", d.Name);
            item.put("Sequence", d.Sequence);
            item.put("ItemsUrl", Links.dashboardFrames(store, d.AutoNumber));
            list.add(item);
        }
        return list;
    }

    static boolean visible(DataStore store, DataStore.User user, int dashboardId) {
        for (Map<String, Object> d : dashboardsFor(store, user))
            if (((Integer) d.get("AutoNumber")) == dashboardId)
                return true;
        return false;
    }

    /** The frame when it belongs to a dashboard the user sees; 404 otherwise. */
    private static Frame frame(DataStore store, Data data, DataStore.User user, int frameId) {
        for (Frame f : data.Frames)
            if (f.AutoNumber == frameId && visible(store, user, f.Dashboard))
                return f;
        throw new Call.Failure(404, "No frame " + frameId);
    }

    private static Plugin plugin(DataStore store, Data data, DataStore.User user, int pluginId) {
        for (Frame f : data.Frames)
            for (Plugin p : f.Plugins)
                if (p.AutoNumber == pluginId && visible(store, user, f.Dashboard))
                    return p;
        throw new Call.Failure(404, "No plugin " + pluginId);
    }

    /** What the plugin's Url answers: RSSFrameItem (1), QuickLookupFrameItem (8), else a DashboardPluginItem. */
    static Map<String, Object> pluginItem(BackEndServer server, Plugin p, DataStore.User user) {
        DataStore store = server.getStore();
        Map<String, Object> item = new LinkedHashMap<>();
        switch (p.PluginType) {
            case 1:
                item.put("MaxFeeds", p.MaxFeeds);
                item.put("ShowTitle", p.ShowTitle);
                item.put("LinkTitle", p.LinkTitle);
                item.put("ShowDescription", p.ShowDescription);
                item.put("ItemsUrl", Links.plugin(store, p.AutoNumber) + "Entries/");
                item.put("AutoNumber", p.AutoNumber);
                return item;
            case 7:
                item.put("AutoNumber", p.AutoNumber);
                item.put("Name", p.Name);
                item.put("DisplayText", p.URLTitle);
                item.put("HasChildren", false);
                item.put("URLTitle", p.URLTitle);
                item.put("URLAddress", server.getBaseUrl() + Links.page(p.Page));
                return item;
            case 8: {
                DataStore.ModuleEntry m = module(store, p.ModuleID);
                // The app appends the typed text to DataUrl: a search of the module's records.
                item.put("DataUrl", Links.data(m) + "?Find=");
                item.put("ModuleID", m.ModuleID);
                item.put("PluginID", p.AutoNumber);
                item.put("ViewDefinitionUrl", p.ViewID == null ? "" : Links.view(p.ViewID));
                item.put("AutoNumber", p.AutoNumber);
                item.put("Caption", p.Caption);
                return item;
            }
            case 2:
            case 3:
            case 10: {
                List<Map<String, Object>> records = scope(server, p, user, new ArrayList<>());
                Map<String, Object> root = node(server, p, records, p.Name, p.OpensView, true,
                        p.Levels.isEmpty() ? null : Links.plugin(store, p.AutoNumber) + "Items/");
                root.put("AutoNumber", p.AutoNumber);
                root.put("Name", p.Name);
                return root;
            }
            default:
                throw new Call.Failure(404, "Plugin type " + p.PluginType + " has no settings.");
        }
    }

    /** The plugin's records (only the user's when Mine names a field) with the chosen value at each level above. */
    static List<Map<String, Object>> scope(BackEndServer server, Plugin p, DataStore.User user, List<String> chosen) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> r : RecordStore.of(server).records(p.ModuleID)) {
            boolean in = p.Mine == null || user.Initials.equalsIgnoreCase(RecordStore.text(RecordStore.value(r, p.Mine)));
            for (int level = 0; in && level < chosen.size(); level++)
                in = token(r, p.Levels.get(level).Field).equals(chosen.get(level));
            if (in)
                list.add(r);
        }
        return list;
    }

    /** One node per value of the next level's field among the records in scope, by value. */
    private static List<Map<String, Object>> children(BackEndServer server, Plugin p, DataStore.User user, List<String> chosen) {
        Level level = p.Levels.get(chosen.size());
        TreeMap<String, List<Map<String, Object>>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map<String, Object> r : scope(server, p, user, chosen))
            groups.computeIfAbsent(token(r, level.Field), k -> new ArrayList<>()).add(r);
        List<Map<String, Object>> list = new ArrayList<>();
        int position = 1;
        for (Map.Entry<String, List<Map<String, Object>>> g : groups.entrySet()) {
            String itemsUrl = null;
            if (chosen.size() + 1 < p.Levels.size()) {
                StringBuilder url = new StringBuilder(Links.plugin(server.getStore(), p.AutoNumber) + "Items/");
                List<String> next = new ArrayList<>(chosen);
                next.add(g.getKey());
                for (int i = 0; i < next.size(); i++)
                    url.append(i == 0 ? "?" : "&").append("V").append(i).append("=").append(URLEncoder.encode(next.get(i), StandardCharsets.UTF_8));
                itemsUrl = url.toString();
            }
            Map<String, Object> item = node(server, p, g.getValue(), display(g.getKey()), level.OpensView, false, itemsUrl);
            item.put("AutoNumber", position++);
            list.add(item);
        }
        return list;
    }

    /** A PluginChildItem over the records; one that opens a view gets the data set and the view. */
    private static Map<String, Object> node(BackEndServer server, Plugin p, List<Map<String, Object>> records, String text, boolean opensView,
                                            boolean entireDataset, String itemsUrl) {
        DataStore.ModuleEntry m = module(server.getStore(), p.ModuleID);
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> r : records)
            ids.add(String.valueOf(r.get("AutoNumber")));
        String idList = String.join(",", ids);
        boolean everyRecord = entireDataset && p.Mine == null;
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("HasChildren", itemsUrl != null);
        item.put("DisplayText", text);
        item.put("ModuleID", m.ModuleID);
        item.put("URLTitle", opensView ? p.Name + " - " + text : null);
        item.put("ViewDefinitionUrl", opensView && p.ViewID != null ? Links.view(p.ViewID) : null);
        item.put("EntireDataset", everyRecord);
        item.put("CommaDelimListofIds", idList);
        item.put("Count", records.size());
        item.put("DataUrl", opensView ? (everyRecord ? Links.data(m) : Links.data(m) + "?Ids=" + idList) : null);
        item.put("ItemsUrl", itemsUrl);
        return item;
    }

    /** A record's value of the field as the tree groups it; no value is NO_VALUE. */
    static String token(Map<String, Object> record, String field) {
        String text = RecordStore.text(RecordStore.value(record, field));
        return text == null || text.isEmpty() ? NO_VALUE : text;
    }

    /** A date at midnight shows as its date. */
    static String display(String token) {
        return token.matches("\\d{4}-\\d\\d-\\d\\dT00:00:00") ? token.substring(0, 10) : token;
    }

    // ---- the RSS feed ----

    private static String rss(BackEndServer server, Feed feed) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element rss = doc.createElement("rss");
        rss.setAttribute("version", "2.0");
        doc.appendChild(rss);
        Element channel = doc.createElement("channel");
        rss.appendChild(channel);
        append(doc, channel, "title", feed.Title);
        append(doc, channel, "link", server.getBaseUrl() + Links.feed(feed.Id));
        append(doc, channel, "description", feed.Title);
        for (Entry e : feed.Entries) {
            Element item = doc.createElement("item");
            channel.appendChild(item);
            append(doc, item, "title", e.Title);
            if (e.Page != null)
                append(doc, item, "link", server.getBaseUrl() + Links.page(e.Page));
            append(doc, item, "description", e.Description);
        }
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private static void append(Document doc, Element parent, String name, String text) {
        Element e = doc.createElement(name);
        e.setTextContent(text == null ? "" : text);
        parent.appendChild(e);
    }

    /** [{Title, LinkUrl, Description}] of the feed's items, in feed order. */
    private static List<Map<String, Object>> readFeed(String url) throws Exception {
        HttpResponse<byte[]> response = FEED_CLIENT.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() != 200)
            throw new Call.Failure(502, "The feed " + url + " answered " + response.statusCode() + ".");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.body()));
        NodeList items = doc.getElementsByTagName("item");
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("Title", child(item, "title"));
            entry.put("LinkUrl", child(item, "link"));
            entry.put("Description", child(item, "description"));
            list.add(entry);
        }
        return list;
    }

    private static String child(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    // ---- helpers ----

    private static DataStore.ModuleEntry module(DataStore store, int moduleId) {
        DataStore.ModuleEntry m = store.module(moduleId);
        if (m == null || m.DataPath == null)
            throw new Call.Failure(404, "No module " + moduleId);
        return m;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            throw new Call.Failure(400, "Not a number: " + text);
        }
    }
}
