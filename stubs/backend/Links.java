// Stand-in for the app's back-end server: the relative URLs its answers hand out for records, views,
// forms, filters and dashboards (frames, plugins, feeds, pages), in one place so the handlers that serve
// them build the same paths.
package backend;

final class Links {

    private Links() {}

    /** A module's data set, e.g. "Work/WorkOrder/" ("$new", "$Count", "{id}" go after it). */
    static String data(DataStore.ModuleEntry module) {
        return module.DataPath == null ? null : slash(module.DataPath);
    }

    static String view(int viewId) {
        return "Shared/Views/" + viewId + "/";
    }

    static String form(int formId) {
        return "Shared/Forms/" + formId + "/";
    }

    static String filters(DataStore store, int moduleId) {
        return slash(store.url("Filters")) + moduleId + "/";
    }

    static String dashboards(DataStore store) {
        return slash(store.url("Dashboards")) + "Dashboards/";
    }

    static String dashboardFrames(DataStore store, int dashboardId) {
        return dashboards(store) + dashboardId + "/Frames/";
    }

    /** A dashboard frame's plugins; frameId may be a route's "{id}". */
    static String framePlugins(DataStore store, Object frameId) {
        return slash(store.url("Dashboards")) + "Frames/" + frameId + "/Plugins/";
    }

    /** A plugin's settings ("Items/" and "Entries/" go after it); pluginId may be a route's "{id}". */
    static String plugin(DataStore store, Object pluginId) {
        return slash(store.url("Dashboards")) + "Plugins/" + pluginId + "/";
    }

    /** The RSS feed the server serves itself. */
    static String feed(Object feedId) {
        return "Feeds/" + feedId + "/";
    }

    /** A page that feed entries and URL plugins link to. */
    static String page(String name) {
        return "Pages/" + name;
    }

    /** A module's signatures (?RecordID= lists a record's; {signatureId}/{recordId} takes one). */
    static String signatures(int moduleId) {
        return "Shared/Signatures/" + moduleId + "/";
    }

    /** A module's reports ("ExportPDF", "EmailReport" go after it). */
    static String reports(int moduleId) {
        return "Shared/Reports/" + moduleId + "/";
    }

    /** A record's documents ("Upload" goes after it). */
    static String documents(int moduleId, int recordId) {
        return "Shared/Documents/" + moduleId + "/" + recordId + "/";
    }

    static String slash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }
}
