// Stand-in for the app's back-end server: dashboard paths (the signed-in user's dashboard list).
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DashboardHandlers {

    private DashboardHandlers() {}

    static void register(BackEndServer server) {
        DataStore store = server.getStore();

        // {Dashboards}/Dashboards/?Types=1,2,3,7,8,10 (plugin types the client can show).
        server.route("GET", Links.dashboards(store), true, call -> {
            String types = call.query("Types");
            if (types != null && !types.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)*"))
                throw new Call.Failure(400, "Types must be a comma-separated list of numbers.");
            call.json(200, dashboardsFor(store, call.user()));
        });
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
}
