/*
 * Performs the dashboard part of going offline as three tracked stages: clearing the previous
 * offline session data, downloading the current user's offline dashboards, and fetching plugin
 * details. Clearing runs as a background task; only on its success does the dashboard download
 * start, and its result is stored and walked frame by frame, saving each supported plugin into its
 * repository. Quick-lookup plugins need one extra REST call each, while drill, asset-tree and URL
 * plugins are saved from data already in the dashboard response. Each stage is bracketed by
 * NoteOutCallFor and NoteInCallFor, and every started task is added to tasksToCancel. Drill and
 * asset-tree items are also collected into public static lists, which BeginClear empties at the
 * start of each run.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.content.Context;

import com.google.inject.Inject;
import com.solrerix.android.core.CodeTimer;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.dashboard.Dashboard;
import com.solrerix.rest.dashboard.DashboardFrame;
import com.solrerix.rest.dashboard.DashboardPlugin;
import com.solrerix.rest.dashboard.DashboardPluginItem;
import com.solrerix.rest.dashboard.DashboardProvider;
import com.solrerix.rest.dashboard.quicklookup.QuickLookupFrameItem;
import com.solrerix.rest.dashboard.quicklookup.QuickLookupFrameItemProvider;
import com.solrerix.tablet2.offline.AsyncCallTracker;
import com.solrerix.tablet2.offline.OfflineDataFacilitator;
import com.solrerix.tablet2.repositories.OfflineAssetTreeFrameItemRepository;
import com.solrerix.tablet2.repositories.OfflineDashboardFrameRepository;
import com.solrerix.tablet2.repositories.OfflineDashboardPluginRepository;
import com.solrerix.tablet2.repositories.OfflineDashboardRepository;
import com.solrerix.tablet2.repositories.OfflineDataDrillFrameItemRepository;
import com.solrerix.tablet2.repositories.OfflineQuickLookupFrameItemRepository;
import com.solrerix.tablet2.repositories.OfflineURLPluginFrameItemRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDashboardPlugin;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;

public class OfflineDashboardDataProvider extends AsyncCallTracker {
    /**
     * The same key must be used when registering a stage and when noting its calls out and in.
     */
    private static final String CLEARKEY = "clear";
    private static final String DASHBOARDSKEY = "Dashboards";
    private static final String DETAILSKEY = "Details";
    /**
     * Static, so the collected items are shared by every instance and outlive any single run until
     * BeginClear empties them.
     */
    public transient static final ArrayList<DashboardPluginItem> ChildrenDrills = new ArrayList<>();
    public transient static final ArrayList<DashboardPluginItem> ChildrenAssetTrees = new ArrayList<>();

    @Override
    protected void AddCallsToTrack() {
        // Stages are registered in the order they run: clear, dashboards, then plugin details.
        AddCallToTrack(CLEARKEY, "Removing Old Offline Data", 1.0f, 0);
        AddCallToTrack(DASHBOARDSKEY, "Dashboards", .65f, 1);
        AddCallToTrack(DETAILSKEY, "Plugin Details", .35f, 2);
    }

    @Override
    protected void BeginAsyncCalls() {
        // Every run starts with clearing; the dashboard download is started only from the clear
        // task's completion.
        BeginClear();
    }

    private void BeginClear() {
        NoteOutCallFor(CLEARKEY);
        // The static lists are emptied on the calling thread before any background work starts
        // adding items again.
        ChildrenDrills.clear();
        ChildrenAssetTrees.clear();

        SimpleTask clearTasks = new SimpleTask(_context) {
            long timeElapsed;
            CodeTimer timer = new CodeTimer();

            @Override
            public void Run() {
                // The timer starts inside Run and stops in onComplete, so the logged time covers
                // the clearing work up to completion handling.
                timer.Start();
                _sessionData.ClearForCurrentOfflineSession();
            }

            @Override
            public void onComplete(Throwable e) {
                timeElapsed = timer.Stop();
                NoteInCallFor(CLEARKEY);

                // A failed clear ends the chain here: the dashboard download never starts and the
                // integrity-error path is taken instead.
                if (e != null) {
                    _logging.Log("Going Offline", "Clearing Module Data", e);
                    ThereWasAErrorPreventingDataIntegrity();
                } else {
                    _logging.Log("Delete of Module Data Time Elapsed", "Time Elapse: " + timeElapsed + "ms");
                    // Dashboards are fetched only after the old data is removed, so the clear
                    // cannot wipe freshly stored rows.
                    BeginDashboardDownload();
                    UpdateProgress();
                }
            }
        };

        // Registering the task lets cancellation stop it; UpdateProgress is called right after
        // starting as well as on completion.
        tasksToCancel.add(clearTasks);
        clearTasks.executeInParallel();
        UpdateProgress();
    }

    private void BeginDashboardDownload() {
        NoteOutCallFor(DASHBOARDSKEY);
        RESTTask<ArrayList<Dashboard>> task = new RESTTask<ArrayList<Dashboard>>(_context) {
            @Override
            protected RESTCallResult<ArrayList<Dashboard>> Get() throws Exception {
                return _dashProvider.GetOfflineBoardsForCurrentUser();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<Dashboard>>> result) {
                NoteInCallFor(DASHBOARDSKEY);
                // There are three outcomes: an exception, a non-success REST result, or success;
                // both failures inform the user and take the integrity-error path, but only the
                // exception is logged.
                if (result.Error != null) {
                    _feedback.InformUser("Unable to fetch dashboard list. See log for details.");
                    _logging.Log("Going Offline", "Fetching Dashboards", result.Error);
                    ThereWasAErrorPreventingDataIntegrity();
                } else if(!result.Value.isSuccess()) {
                    _feedback.InformUser("Unable to fetch dashboard list. See log for details.");
                    ThereWasAErrorPreventingDataIntegrity();
                } else {
                    // Dashboards are saved before their frames so FetchFrames can delete a
                    // dashboard that turns out to have no frames.
                    _dashboardRepo.AddDashboards(result.Value.Content);
                    FetchFrames(result.Value.Content);
                    UpdateProgress();
                }
            }
        };

        tasksToCancel.add(task);
        task.executeInParallel();
        UpdateProgress();
    }
    
    @Inject
    LoggingService _logging;
    @Inject
    DashboardProvider _dashProvider;
    @Inject
    QuickLookupFrameItemProvider _quickLookupProvider;
    @Inject
    Context _context;
    @Inject
    FeedbackService _feedback;
    @Inject
    OfflineDashboardFrameRepository _frameRepo;
    @Inject
    OfflineDataDrillFrameItemRepository _drillRepo;
    @Inject
    OfflineDashboardRepository _dashboardRepo;
    @Inject
    OfflineAssetTreeFrameItemRepository _assetTreeRepo;
    @Inject
    OfflineDashboardPluginRepository _pluginRepo;
    @Inject
    OfflineQuickLookupFrameItemRepository _quickLookupRepo;
    @Inject
    OfflineURLPluginFrameItemRepository _urlPluginRepo;
    @Inject
    OfflineDataFacilitator _sessionData;

    private void FetchFrames(ArrayList<Dashboard> boards) {
        for(Dashboard dash : boards) {
            ArrayList<DashboardFrame> frames = dash.Items;
            // Select maps each frame through _frameRepo.Add, so every frame is stored as a side
            // effect and the result's size is the frame count; a dashboard with no frames gives 0.
            int frameCount = Linq.Select(frames, (frame) -> _frameRepo.Add(dash.AutoNumber, frame)).size();

            if(frameCount > 0)
                FetchPluginSetsForFrames(frames);
            else
                _dashboardRepo.DeleteByAutoNumber(dash.AutoNumber);

            UpdateProgress();
        }
    }

    private void FetchPluginSetsForFrames(ArrayList<DashboardFrame> frames) {
        for(DashboardFrame frame : frames) {
            // Records whether at least one plugin in the frame has a supported type (3, 8, 2 or
            // 7); a frame with none, e.g. only type 5 plugins, is deleted after the loop. A frame
            // is kept even if its quick lookup later fails and that plugin is deleted.
            boolean pluginTookHold = false;
            ArrayList<DashboardPlugin> plugins = frame.Items;

            for(DashboardPlugin plugin : plugins) {
                // data drill plugin
                if(plugin.PluginType == 3) {
                    // Drill, asset-tree and URL plugins are stored from data already in the
                    // dashboard response; only quick lookup (type 8) makes another request.
                    _pluginRepo.Add(frame.ItemsUrl, plugin);
                    FetchDrillForPlugin(plugin);
                    pluginTookHold = true;
                }
                // quick lookup plugin
                else if(plugin.PluginType == 8) {
                    // The stored OfflineDashboardPlugin is kept because the quick-lookup task
                    // reads its URL and deletes it on failure.
                    OfflineDashboardPlugin offlinePlugin = _pluginRepo.Add(frame.ItemsUrl, plugin);
                    FetchQuickLookupForPlugin(offlinePlugin);
                    pluginTookHold = true;
                }
                // asset tree plugin
                else if(plugin.PluginType == 2) {
                    _pluginRepo.Add(frame.ItemsUrl, plugin);
                    FetchAssetItemsForPlugin(plugin);
                    pluginTookHold = true;
                }
                // URL plugin
                else if(plugin.PluginType == 7) {
                    _pluginRepo.Add(frame.ItemsUrl, plugin);
                    FetchURLDataForPlugin(plugin);
                    pluginTookHold = true;
                }
            }

            if(!pluginTookHold)
                _frameRepo.DeleteByAutoNumber(frame.AutoNumber);
        }
    }

    private void FetchDrillForPlugin(DashboardPlugin dashboardPlugin) {
        DashboardPluginItem item = dashboardPlugin.Item;

        _drillRepo.Add(dashboardPlugin.Url, item);
        // The item is also added to the public static ChildrenDrills list, readable by other
        // classes.
        ChildrenDrills.add(item);
    }

    private void FetchQuickLookupForPlugin(OfflineDashboardPlugin plugin) {
        // Each quick lookup notes its own DETAILSKEY call out, so several can be outstanding
        // together; each is noted in when its result arrives.
        NoteOutCallFor(DETAILSKEY);

        RESTTask<QuickLookupFrameItem> task = new RESTTask<QuickLookupFrameItem>(_context) {
            @Override
            protected RESTCallResult<QuickLookupFrameItem> Get() throws Exception {
                return _quickLookupProvider.GetFor(plugin.Url);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<QuickLookupFrameItem>> result) {
                NoteInCallFor(DETAILSKEY);
                // Failures here drop only this plugin and log it, without the integrity-error path
                // used by the clear and dashboard stages, so the rest of the data is kept.
                if(result.Error != null) {
                    UpdateProgress();
                    _logging.Log("Going Offline", "Fetching QuickLookup", result.Error);
                    _pluginRepo.Delete(plugin);
                } else if(!result.Value.isSuccess()) {
                    UpdateProgress();
                    _logging.Log("Information", "Going Offline", "Fetching QuickLookup", "Rest call failed, plugin '" + plugin.Url + "' excluded.");
                    _pluginRepo.Delete(plugin);
                } else {
                    // On success the lookup result is stored under the plugin URL.
                    _quickLookupRepo.Add(plugin.Url, result.Value.Content);
                    UpdateProgress();
                }
            }
        };

        tasksToCancel.add(task);
        task.executeInParallel();
        UpdateProgress();
    }

    private void FetchAssetItemsForPlugin(DashboardPlugin plugin) {
        DashboardPluginItem item = plugin.Item;
        _assetTreeRepo.Add(plugin.Url, item);
        // Asset-tree items are stored and also collected into the static ChildrenAssetTrees list,
        // as drills are.
        ChildrenAssetTrees.add(item);
    }

    private void FetchURLDataForPlugin(DashboardPlugin plugin) {
        DashboardPluginItem item = plugin.Item;
        // URL plugin items are only stored; unlike drills and asset trees, they are not collected
        // into a static list.
        _urlPluginRepo.Add(plugin.Url, item);
    }
}
