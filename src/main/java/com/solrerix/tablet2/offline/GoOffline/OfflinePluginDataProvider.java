/*
 * Tracks one background call that stores the child items of asset-tree and data-drill dashboard
 * plugins. It does this by passing the static lists
 * OfflineDashboardDataProvider.ChildrenAssetTrees and ChildrenDrills to OfflineModuleDataProvider.
 * The call is opened before the task starts and closed in the task's completion, with
 * UpdateProgress after each.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.content.Context;

import com.google.inject.Inject;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.tablet2.offline.AsyncCallTracker;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.OfflineVersionInfoRepository;
import com.solrerix.tablet2.services.LoggingService;

public class OfflinePluginDataProvider extends AsyncCallTracker{
    private static final String PLUGINS = "Plugins";

    @Inject
    LoggingService _logging;
    @Inject
    OfflineDashboardDataProvider _offlineDashboardDataProvider;
    @Inject
    OfflineModuleDataProvider _offlineChunkProvider;
    @Inject
    DataLifeRepository _lifeRepo;
    @Inject
    private transient OfflineVersionInfoRepository _versionRepo;
    @Inject
    Context _context;

    private int _lifeID;

    @Override
    protected void AddCallsToTrack(){
        AddCallToTrack(PLUGINS, "Plugins", 5, 0);
    }

    @Override
    protected void BeginAsyncCalls(){
        _lifeID = _lifeRepo.GetLifeForOfflineSession().ID;

        DownloadPlugins();
    }

    private void DownloadPlugins(){
        NoteOutCallFor(PLUGINS);

        SimpleTask task = new SimpleTask(_context) {
            @Override
            public void Run() throws Exception {
                // Asset trees are walked before data drills, over whatever the static lists hold
                // when the task runs. Passing this task lets both walks stop between items once it
                // is cancelled.
                _offlineChunkProvider.AddAssetTreePluginChildren(OfflineDashboardDataProvider.ChildrenAssetTrees, this);
                _offlineChunkProvider.AddDataDrillPluginChildren(OfflineDashboardDataProvider.ChildrenDrills, this);
            }

            @Override
            public void onComplete(Throwable exc) {
                NoteInCallFor(PLUGINS);

                // An error here is only logged: no integrity error is raised, and progress still
                // advances.
                if(exc != null){
                    _logging.Log("Going Offline", "Error taking assets and data drills offline", exc);
                }

                UpdateProgress();
            }
        };
        tasksToCancel.add(task);
        task.executeInParallel();

        UpdateProgress();
    }
}
