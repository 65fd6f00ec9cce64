// Stand-in for the app's back-end server: the data of its map area, loaded from map.json on the class path and held
// in memory: map setups, base maps, the map, feature and geocode services they name with their features, an address
// table for geocoding, and the links between records and assets, points and addresses. Tests read it through the
// public readers below.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class MapStore {

    // ---- seed shapes (field names as in map.json) ----

    public static final class Seed {
        public String _comment;
        /** MapSetup objects as the app reads them; relative URLs are relative to the server's root. */
        public JsonNode MapSetups;
        public JsonNode BaseMaps;
        public List<Service> Services = new ArrayList<>();
        public List<String> Geocoders = new ArrayList<>();
        public List<Address> Addresses = new ArrayList<>();
        public List<AssetLink> AssetLinks = new ArrayList<>();
        public List<XYLink> XYLinks = new ArrayList<>();
        public List<AddressLink> AddressLinks = new ArrayList<>();
    }

    /** A map or feature service at Path (from the server's root); LayersOf names a service whose layers it shares. */
    public static final class Service {
        public String Path;
        public String Name;
        public int Wkid;
        public String Capabilities;
        public String LayersOf;
        public List<Layer> Layers = new ArrayList<>();
    }

    public static final class Layer {
        public int Id;
        public String Name;
        public String GeometryType;
        public String DisplayField;
        /** [{name, description, drawingTool, prototype: {attributes}}]: the feature templates of an editable layer. */
        public JsonNode Templates;
        /** [{name, alias, type}] */
        public List<JsonNode> Fields = new ArrayList<>();
        /** [{attributes, geometry}] with geometry in Web Mercator. */
        public List<Feature> Features = new ArrayList<>();
    }

    public static final class Feature {
        public LinkedHashMap<String, Object> attributes = new LinkedHashMap<>();
        public JsonNode geometry;
    }

    /** One address of the geocoders, at X, Y in Web Mercator. */
    public static final class Address {
        public String Building;
        public String PreDir;
        public String StreetName;
        public String SufType;
        public String City;
        public String State;
        public String ZIP;
        public double X;
        public double Y;

        public String street() {
            return ((PreDir == null || PreDir.isEmpty() ? "" : PreDir + " ") + StreetName + " " + SufType).trim();
        }

        /** e.g. "100 Main St, Lakeside, MN, 55401" */
        public String matchAddress() {
            return Building + " " + street() + ", " + City + ", " + State + ", " + ZIP;
        }
    }

    /** A record (ModuleId, RecordId) linked to the feature with CommonId on layer LayerIndex of service ServiceId. */
    public static final class AssetLink {
        public int ModuleId;
        public int RecordId;
        public int AssetAutoNumber;
        public int ServiceId;
        public int LayerIndex;
        public String CommonId;
        public int Sequence;
        public boolean IsComplete;
        public String CompletionDate;
        /** The other values the asset's inline form saved. */
        public LinkedHashMap<String, Object> Values = new LinkedHashMap<>();
    }

    /** A record located at X, Y in the operational spatial reference. */
    public static final class XYLink {
        public int ModuleId;
        public int RecordId;
        public double X;
        public double Y;
    }

    public static final class AddressLink {
        public int ModuleId;
        public int RecordId;
        public String Building;
        public String Street;
        public String City;
        public String State;
        public String Zip;
    }

    private static final Map<BackEndServer, MapStore> STORES = Collections.synchronizedMap(new WeakHashMap<>());

    private final Seed _seed;

    private MapStore(Seed seed) {
        _seed = seed;
    }

    /** The map data the server holds (MapHandlers.register gives each server a fresh copy). */
    public static MapStore of(BackEndServer server) {
        return STORES.get(server);
    }

    static void attach(BackEndServer server, MapStore store) {
        STORES.put(server, store);
    }

    /** Reads backend/map.json from the class path. */
    public static MapStore fromClassPath() {
        try (InputStream in = MapStore.class.getResourceAsStream("map.json")) {
            if (in == null)
                throw new IllegalStateException("backend/map.json is not on the class path");
            return new MapStore(new ObjectMapper().readValue(in, Seed.class));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read backend/map.json", e);
        }
    }

    public JsonNode mapSetups() { return _seed.MapSetups; }
    public JsonNode baseMaps() { return _seed.BaseMaps; }
    public List<String> geocoders() { return _seed.Geocoders; }
    public List<Address> addresses() { return _seed.Addresses; }

    /** The map setup with this AutoNumber, or null. */
    public JsonNode mapSetup(int autoNumber) {
        for (JsonNode setup : _seed.MapSetups)
            if (setup.path("AutoNumber").asInt() == autoNumber)
                return setup;
        return null;
    }

    /** The service at this path (from the server's root, any case, no slashes around it), or null. */
    public Service service(String path) {
        for (Service s : _seed.Services)
            if (s.Path.equalsIgnoreCase(path))
                return s;
        return null;
    }

    /** The service's layers, or those of the service it shares them with. */
    public List<Layer> layers(Service service) {
        Service owner = service.LayersOf == null ? service : service(service.LayersOf);
        return owner == null ? new ArrayList<>() : owner.Layers;
    }

    public Layer layer(Service service, int id) {
        for (Layer l : layers(service))
            if (l.Id == id)
                return l;
        return null;
    }

    /** A map setup service (with its MapServiceLayerList) by ServiceId over all setups, or null. */
    public JsonNode setupService(int serviceId) {
        for (JsonNode setup : _seed.MapSetups)
            for (JsonNode service : setup.path("MapServiceList"))
                if (service.path("ServiceId").asInt() == serviceId)
                    return service;
        return null;
    }

    /** The detail layer at LayerIndex of the setup service, or null. */
    public static JsonNode detailLayer(JsonNode setupService, int layerIndex) {
        if (setupService != null)
            for (JsonNode layer : setupService.path("MapServiceLayerList"))
                if (layer.path("LayerIndex").asInt() == layerIndex)
                    return layer;
        return null;
    }

    // ---- links of the records made from the map (changed while running) ----

    public synchronized List<AssetLink> assetLinks() { return new ArrayList<>(_seed.AssetLinks); }
    public synchronized List<XYLink> xyLinks() { return new ArrayList<>(_seed.XYLinks); }
    public synchronized List<AddressLink> addressLinks() { return new ArrayList<>(_seed.AddressLinks); }

    /** Makes a record of the module in the records area (its form opens from there) and returns its id. */
    synchronized int addRecord(int moduleId, Map<String, Object> values, String initials) {
        Map<String, String> texts = new LinkedHashMap<>();
        values.forEach((k, v) -> texts.put(k, v == null ? null : String.valueOf(v)));
        return ((Number) _records.add(moduleId, texts, initials, null, null).get("AutoNumber")).intValue();
    }

    /** Links the asset to the record, after the record's other assets; a new work order asset number. */
    synchronized AssetLink linkAsset(int moduleId, int recordId, int serviceId, int layerIndex, String commonId, String initials) {
        AssetLink link = new AssetLink();
        link.ModuleId = moduleId;
        link.RecordId = recordId;
        link.ServiceId = serviceId;
        link.LayerIndex = layerIndex;
        link.CommonId = commonId;
        for (AssetLink l : _seed.AssetLinks) {
            link.AssetAutoNumber = Math.max(link.AssetAutoNumber, l.AssetAutoNumber);
            if (l.ModuleId == moduleId && l.RecordId == recordId)
                link.Sequence = Math.max(link.Sequence, l.Sequence);
        }
        link.AssetAutoNumber++;
        link.Sequence++;
        _seed.AssetLinks.add(link);
        if (moduleId == 48)
            addWorkOrderAsset(link, initials);
        return link;
    }

    synchronized void linkXY(int moduleId, int recordId, double x, double y) {
        XYLink link = new XYLink();
        link.ModuleId = moduleId;
        link.RecordId = recordId;
        link.X = x;
        link.Y = y;
        _seed.XYLinks.add(link);
    }

    synchronized void linkAddress(int moduleId, int recordId, String building, String street, String city, String state, String zip) {
        AddressLink link = new AddressLink();
        link.ModuleId = moduleId;
        link.RecordId = recordId;
        link.Building = building;
        link.Street = street;
        link.City = city;
        link.State = state;
        link.Zip = zip;
        _seed.AddressLinks.add(link);
    }

    // ---- the records area, where the records made from the map and a work order's assets are kept ----

    private RecordStore _records;

    void useRecords(RecordStore records) {
        _records = records;
    }

    /** A work order asset record (module 14) for the linked asset, a child of the work order. */
    private void addWorkOrderAsset(AssetLink link, String initials) {
        JsonNode layer = detailLayer(setupService(link.ServiceId), link.LayerIndex);
        Map<String, String> values = new LinkedHashMap<>();
        values.put("AssetCommonID1", link.CommonId);
        values.put("AssetInventoryID", layer == null ? null : layer.path("AssetInventoryId").asText());
        values.put("CategoryCode", layer == null ? null : layer.path("DefaultCategoryCode").asText(null));
        _records.add(14, values, initials, 48, link.RecordId);
    }
}
