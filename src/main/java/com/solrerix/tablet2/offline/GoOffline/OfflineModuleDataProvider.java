/*
 * Prepares module data for going offline as a chain of tracked background stages: it cleans
 * orphaned dashboard rows, downloads the data for every data-drill and asset-tree plugin, and
 * hands the result to OfflineDataStorageTask. Each stage opens its tracker key with
 * NoteOutCallFor, closes it with NoteInCallFor when its task completes, and calls UpdateProgress.
 * Within this class, each later stage starts only from the previous stage's completion callback.
 * The storage task calls back into CreateOfflineDataFor, which builds object keys recursively
 * through parent–child action links, and into AttemptAddToRepo, which links keys to data-set URLs.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.InvalidServerStateException;
import com.solrerix.rest.dashboard.DashboardPluginItem;
import com.solrerix.rest.dashboard.PluginChildItem;
import com.solrerix.rest.offline.OfflineBO;
import com.solrerix.rest.offline.OfflineData;
import com.solrerix.rest.offline.OfflineDataProvider;
import com.solrerix.rest.offline.OfflineDataset;
import com.solrerix.tablet2.offline.AsyncCallTracker;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineAssetTreeFrameItemRepository;
import com.solrerix.tablet2.repositories.OfflineDashboardFrameRepository;
import com.solrerix.tablet2.repositories.OfflineDashboardPluginRepository;
import com.solrerix.tablet2.repositories.OfflineDashboardRepository;
import com.solrerix.tablet2.repositories.OfflineDataDrillFrameItemRepository;
import com.solrerix.tablet2.repositories.OfflineDataSetEntryRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflineVersionInfoRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataSetEntry;
import com.solrerix.tablet2.services.LoggingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OfflineModuleDataProvider extends AsyncCallTracker{
    private final static String DASHBOARDKEY = "dashboard";
    private final static String DATAKEY = "data";
    private final static String STOREKEY = "store";

    @Inject
    OfflineDataProvider _dataProvider;
    @Inject
    OfflineObjectKeyRepository _keyRepo;
    @Inject
    OfflineDataDrillFrameItemRepository _drillRepo;
    @Inject
    OfflineAssetTreeFrameItemRepository _assetTreeRepo;
    @Inject
    DataOwnerRepository _ownerRepo;
    @Inject
    private transient OfflineVersionInfoRepository _versionRepo;
    @Inject
    LoggingService _logging;
    @Inject
    Context _context;
    @Inject
    DataLifeRepository _lifeRepo;
    @Inject
    OfflineDataSetEntryRepository _dataSetRepo;
    @Inject
    OfflineDashboardPluginRepository _pluginRepo;
    @Inject
    OfflineDashboardFrameRepository _frameRepo;
    @Inject
    OfflineDashboardRepository _dashboardRepo;

    /**
     * Registers the three stages under the key constants; the same keys are passed to
     * NoteOutCallFor and NoteInCallFor further down.
     */
    @Override
    protected void AddCallsToTrack(){
        AddCallToTrack(DASHBOARDKEY, "Cleaning Dashboard Data", 2, 0);
        AddCallToTrack(DATAKEY, "Downloading Data Chunks (This may take a while)", 100, 1);
        AddCallToTrack(STOREKEY, "Storing Offline Data (This may take a while)", 50, 2);
    }

    @Override
    protected void BeginAsyncCalls(){
        BeginCleaningDashboardData();
    }

    private void DeletePluginsWithoutDrillsOrQuickLookups(){
        _logging.StartTime();

        _pluginRepo.DeletePluginsWithoutDrillsOrQuickLookups();

        _logging.StopTime();
        _logging.Log("Deleting Plugins Without Drills or Quick Lookups", "Time Elapsed: " + _logging.TimeElapsed() + "ms");
    }

    private void DeleteFramesWithoutPlugins(){
        _logging.StartTime();

        _frameRepo.DeleteFramesWithoutPlugins();

        _logging.StopTime();
        _logging.Log("Deleting Frames Without Plugins", "Time Elapsed: " + _logging.TimeElapsed() + "ms");
    }

    private void DeleteDashboardsWithoutFrames(){
        _logging.StartTime();

        _dashboardRepo.DeleteDashboardsWithoutFrames();

        _logging.StopTime();
        _logging.Log("Deleting Dashboards Without Frames", "Time Elapsed: " + _logging.TimeElapsed() + "ms");
    }

    /**
     * Order matters: plugins are deleted before frames are checked for plugins, and frames are
     * deleted before dashboards are checked for frames, so one pass removes the whole orphaned
     * chain.
     */
    private void BeginCleaningDashboardData(){
        NoteOutCallFor(DASHBOARDKEY);

        new SimpleTask(_context) {
            @Override
            public void Run() throws Exception {
                DeletePluginsWithoutDrillsOrQuickLookups();
                DeleteFramesWithoutPlugins();
                DeleteDashboardsWithoutFrames();
            }

            @Override
            public void onComplete(Throwable exc) {
                NoteInCallFor(DASHBOARDKEY);
                // A cleaning failure is only logged and the download still starts, whereas
                // download and storage failures flag an integrity error.
                if(exc != null){
                    _logging.Log("OfflineModuleDataProvider", "Cleaning Dashboard Data", exc);
                }

                BeginDownload();

                UpdateProgress();
            }
        }.executeInParallel();

        // Progress is refreshed as soon as the call is opened, before the task finishes.
        UpdateProgress();
    }

    private void BeginDownload(){
        HashMap<Integer, ArrayList<Integer>> drillMap = _drillRepo.GetPluginIDsOfDataDrillsForModules();
        HashMap<Integer, ArrayList<Integer>> assetMap = _assetTreeRepo.GetPluginIDsOfAssetTreesForModules();

        // Where a module key is in both maps, the asset-tree list is added to the data-drill list for
        // that key.
        for (Map.Entry<Integer, ArrayList<Integer>> entry: assetMap.entrySet()) {
            ArrayList<Integer> existing = drillMap.get(entry.getKey());
            if(existing == null){
                drillMap.put(entry.getKey(), entry.getValue());
            } else {
                // The list returned by _drillRepo is extended in place rather than copied.
                existing.addAll(entry.getValue());
            }
        }

        // For drillMap {5:[1,2]} and assetMap {5:[3], 7:[4]}, the merge gives {5:[1,2,3], 7:[4]},
        // and plugins holds 1, 2, 3, 4 in the map's iteration order. Module keys are dropped, and
        // an ID that is in both lists appears twice.
        final ArrayList<Integer> plugins = new ArrayList<>();
        for (Map.Entry<Integer, ArrayList<Integer>> entry: drillMap.entrySet()) {
            plugins.addAll(entry.getValue());
        }

        // With no plugins nothing is downloaded and no store call is ever opened; the data key is
        // marked with NoteCallsStartedFor instead of an out/in pair.
        if(plugins.size() > 0){
            NoteOutCallFor(DATAKEY);

            RESTTask<OfflineData> task = new RESTTask<OfflineData>(_context){
                @Override
                protected RESTCallResult<OfflineData> Get() throws Exception {
                    return _dataProvider.GetFor(plugins);
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<OfflineData>> result){
                    NoteInCallFor(DATAKEY);

                    // Either a thrown error or an unsuccessful REST result ends the chain here, so
                    // no storage task is started.
                    if(result.Error != null){
                        _logging.Log("Going Offline","Fetching View Data",result.Error);

                        ThereWasAErrorPreventingDataIntegrity();

                        return;
                    }

                    if(!result.Value.isSuccess()){
                        _logging.Log("Information","Going Offline","Fetching View Data","Rest call failed.");

                        ThereWasAErrorPreventingDataIntegrity();

                        return;
                    }

                    // BeginStorage opens the store call before this callback's UpdateProgress
                    // runs.
                    BeginStorage(result.Value.Content);

                    UpdateProgress();
                }
            };
            tasksToCancel.add(task);
            task.executeInParallel();
        } else {
            NoteCallsStartedFor(DATAKEY);
        }

        UpdateProgress();
    }




    /**
     * Runs storage of a downloaded payload as a background task registered in tasksToCancel. The
     * store call opened here is closed in OfflineDataStorageTask.onComplete.
     */
    public void BeginStorage(OfflineData data){
        NoteOutCallFor(STOREKEY);

        SimpleTask storageTask = new OfflineDataStorageTask(this, _context, data);
        tasksToCancel.add(storageTask);
        storageTask.executeInParallel();
    }






    /**
     * An object that already has a key is skipped, so each object is stored once. For example, if
     * A lists B as a child and A comes first, B is keyed under A, and the later top-level visit to
     * B returns here. If B comes first, B is keyed without a parent, and A's child walk skips it.
     * Adding the key before processing children also stops cycles.
     */
    final void CreateOfflineDataFor(OfflineData data, OfflineBO bo, Integer parentKeyID) throws NoNetworkException, InvalidServerStateException, IOException {
        if(_keyRepo.GetKeyForExisting(bo.ModuleID, bo.Autonumber) != null){ return; }

        ProcessChildren(data, bo, AddKey(bo, parentKeyID));
    }

    /**
     * Linear search by module and autonumber. Returns null when the payload has no matching
     * object, and ProcessChildren then skips that record.
     */
    private OfflineBO getOfflineBOFor(OfflineData data, int moduleID, int autoNumber){
        for(int i = 0; i < data.BusinessObjects.size(); i++){
            OfflineBO bo = data.BusinessObjects.get(i);
            if(bo.Autonumber == autoNumber && bo.ModuleID == moduleID){
                return bo;
            }
        }

        return null;
    }

    /**
     * The id returned by _keyRepo.Add becomes the parent id for this object's children. Owner and
     * life IDs are looked up again for every key. Without a parent, ParentObjectKeyID keeps its
     * default value.
     */
    private int AddKey(OfflineBO bo, Integer parentKeyID) throws IOException {
        OfflineObjectKey key = new OfflineObjectKey();
        key.ExistingAutoNumber = bo.Autonumber;
        key.ModuleID = bo.ModuleID;
        key.ActionLinks = HelperMethods.ConvertToBlob(bo.ActionLinks, true);
        key.ExistingObjectBlob = bo.Data.getPropertyValuesAsBlob();
        key.SearchString = bo.SearchString;
        key.AssetCommonId = bo.AssetCommonId;
        key.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        key.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
        if (parentKeyID != null) {
            key.ParentObjectKeyID = parentKeyID;
        }

        return _keyRepo.Add(key);
    }

    /**
     * The record ids of each child data set are resolved to business objects in the same payload
     * and stored under keyID. This method and CreateOfflineDataFor recurse into each other until
     * objects have no child links or are already keyed.
     */
    private void ProcessChildren(OfflineData data, OfflineBO bo, int keyID) throws NoNetworkException, InvalidServerStateException, IOException {
        ArrayList<OfflineDataset> childDsets = GetChildDataSetsForParent(data, bo);
        if(childDsets == null) { return; }

        for(OfflineDataset dset: childDsets){
            for(int recordId: dset.getRecordIds()){
                OfflineBO kid = getOfflineBOFor(data, dset.ModuleID, recordId);
                if(kid == null) { continue; }

                CreateOfflineDataFor(data, kid, keyID);
            }
        }
    }




    /**
     * Child data sets are found by matching child "Get" action links to data-set URLs, ignoring
     * case. Each link contributes only the first matching set, so two links with the same URL add
     * that set twice. When nothing matches, the result is an empty list, not null.
     */
    public ArrayList<OfflineDataset> GetChildDataSetsForParent(OfflineData data, OfflineBO bo){
        ArrayList<ActionLink> children = Linq.Where(bo.ActionLinks, (a)-> a.IsChild && a.Operation.equalsIgnoreCase("Get"));

        ArrayList<OfflineDataset> resultingDS = new ArrayList<>();

        for(ActionLink link: children){
            for(OfflineDataset ds: data.DataSets){
                if(ds.DataUrl.equalsIgnoreCase(link.Url)){
                    resultingDS.add(ds);
                    break;
                }
            }
        }

        return resultingDS;
    }






    /**
     * Owner and life IDs are read once and reused for every entry. A top-level item's
     * comma-separated ids, e.g. "4,9" → {"4","9"}, link its own records, and its children are
     * walked only when HasChildren is set.
     */
    public void AddDataDrillPluginChildren(ArrayList<DashboardPluginItem> topLevels, SimpleTask task){
        int ownerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        int lifeID = _lifeRepo.GetLifeForOfflineSession().ID;

        for(DashboardPluginItem topLevel: topLevels){
            if(task.isCancelled()){ return; }

            if(!TextUtils.isEmpty(topLevel.CommaDelimListofIds)){
                String[] ids = topLevel.CommaDelimListofIds.split(",");
                AttemptAddToRepo(ownerID, lifeID, topLevel.ModuleID, ids, topLevel.DataUrl, task);
            }

            if(!topLevel.HasChildren){ continue; }

            RecursiveDataDrillPluginChildrenAdding(ownerID, lifeID, topLevel, topLevel.ModuleID, task);
        }
    }

    /**
     * Before a child is stored under the parent's DataUrl, it is adjusted: without its own ids it
     * takes the parent's DataUrl, without items it loses ItemsUrl, and it always takes the
     * top-level ModuleID. The walk descends only into children that have ids, so a child that
     * inherited its parent's URL ends that branch. A cancellation return exits only this level,
     * and each caller checks again.
     */
    private void RecursiveDataDrillPluginChildrenAdding(int ownerID, int lifeID, PluginChildItem currentParent, int moduleId, SimpleTask task){
        for (PluginChildItem child : currentParent.Items) {
            if(task.isCancelled()){ return; }

            if(TextUtils.isEmpty(child.CommaDelimListofIds)){ child.DataUrl = currentParent.DataUrl; }
            if(child.Items == null || child.Items.size() <= 0){ child.ItemsUrl = null; }
            child.ModuleID = moduleId;

            _drillRepo.AddChild(currentParent.DataUrl, child);

            if(!TextUtils.isEmpty(child.CommaDelimListofIds)) {
                String[] ids = child.CommaDelimListofIds.split(",");
                AttemptAddToRepo(ownerID, lifeID, child.ModuleID, ids, child.DataUrl, task);

                if(child.Items != null){
                    RecursiveDataDrillPluginChildrenAdding(ownerID, lifeID, child, moduleId, task);
                }
            }
        }
    }

    public void AddAssetTreePluginChildren(ArrayList<DashboardPluginItem> topLevels, SimpleTask task){
        int ownerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        int lifeID = _lifeRepo.GetLifeForOfflineSession().ID;

        for(DashboardPluginItem topLevel: topLevels){
            if(task.isCancelled()){ return; }

            if(!TextUtils.isEmpty(topLevel.CommaDelimListofIds)){
                String[] ids = topLevel.CommaDelimListofIds.split(",");
                AttemptAddToRepo(ownerID, lifeID, topLevel.ModuleID, ids, topLevel.DataUrl, task);
            }

            if(!topLevel.HasChildren){ continue; }

            RecursiveAssetPluginChildrenAdding(ownerID, lifeID, topLevel, task);
        }
    }

    /**
     * Unlike the data-drill walk, a child without ids is skipped along with its whole subtree.
     * Each child keeps its own ModuleID and is stored under the parent's ItemsUrl rather than
     * DataUrl.
     */
    private void RecursiveAssetPluginChildrenAdding(int ownerID, int lifeID, PluginChildItem currentParent, SimpleTask task){
        for(PluginChildItem child: currentParent.Items){
            if(task.isCancelled()){ return; }

            if(TextUtils.isEmpty(child.CommaDelimListofIds)){ continue; }
            if(child.Items == null || child.Items.size() <= 0){ child.ItemsUrl = null; }

            _assetTreeRepo.Add(currentParent.ItemsUrl, child);

            if(!TextUtils.isEmpty(child.CommaDelimListofIds)) {
                String[] ids = child.CommaDelimListofIds.split(",");
                AttemptAddToRepo(ownerID, lifeID, child.ModuleID, ids, child.DataUrl, task);
            }

            if(child.Items != null){
                RecursiveAssetPluginChildrenAdding(ownerID, lifeID, child, task);
            }
        }
    }





    private void AttemptAddToRepo(int ownerID, int lifeID, int moduleID, int idToGet, String dataUrl){
        OfflineObjectKey key = _keyRepo.GetKeyForExisting(moduleID, idToGet);
        if(key == null){
            _logging.Log("Information", "Offline Module Data Provider", "Missing Key", "Unable to find record with the following details when populating data set.\r\n" + dataUrl + "\r\nID: " + idToGet);
        } else {
            _dataSetRepo.Add(dataUrl, key.ID, ownerID, lifeID);
        }
    }

    /**
     * Does nothing when the stored version reports CanFastLoadOfflineDashboards. Otherwise it
     * fetches keys for the module and ids, so ids with no key yield no entry. It skips entries
     * already stored for this URL, owner and life, and writes the rest in one batch. task may be
     * null. A cancellation returns before the batch write, so nothing from this call is written.
     */
    final void AttemptAddToRepo(int ownerID, int lifeID, int moduleID, String[] ids, String dataUrl, SimpleTask task){
        if(_versionRepo.GetCurrentVersion().CanFastLoadOfflineDashboards()){ return; }

        ArrayList<OfflineObjectKey> keys = _keyRepo.GetKeysForExisting(moduleID, ids);
        ArrayList<OfflineDataSetEntry> entries = new ArrayList<>();

        for(OfflineObjectKey key: keys){
            if(task != null && task.isCancelled()){ return; }

            if(_dataSetRepo.DoesOneExist(dataUrl, key.ID, ownerID, lifeID)){ continue; }

            OfflineDataSetEntry entry = new OfflineDataSetEntry();
            entry.DataURL = dataUrl;
            entry.OfflineObjectKeyID = key.ID;
            entry.DataOwnerID = ownerID;
            entry.DataLifeID = lifeID;
            entries.add(entry);
        }

        _dataSetRepo.Add(entries);
    }

    @Override
    public String getLoadType(){
        return "";
    }

}
