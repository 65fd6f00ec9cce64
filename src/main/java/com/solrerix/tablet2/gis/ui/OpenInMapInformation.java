/*
 * Holds the state used to show records passed in a Bundle on the map and to move between their
 * assets. AttemptToCreateFromInformation builds it from the extras and, for module 48 views, loads
 * the child asset view in the background. ShowInMap then groups the assets into
 * WorkOrderMapInformation entries and calls the scroll continuation for each auto number.
 * AddAssetInformation caches map features that CreateCallouts turns into callouts, and the
 * next/previous methods walk those callouts in work order order. Actions that need the asset
 * module view wait in one shared pending slot, so only the most recent one runs when the view
 * arrives.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.IActionTG;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleBusinessObjectProvider;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ModuleViewProvider;
import com.solrerix.tablet2.gis.MapSetupService;
import com.solrerix.tablet2.gis.WorkOrder;
import com.solrerix.tablet2.ui.modules.MapAssetFormActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OpenInMapInformation {
    /**
     * Property names read from ModuleBusinessObject values; the values are parsed as integers
     * where IDs are needed.
     */
    private static final String ASSET_COMMONID_PROPERTYNAME = "AssetCommonID1";
    private static final String ASSET_WORKORDERLINKING_PROPERTYNAME = "LinkToWorkOrder";
    private static final String WORKORDERNUMBER_PROPERTYNAME = "WorkOrderNumber";
    private static final String ASSET_COMPLETION_PROPERTYNAME = "CompletionDate";
    private static final String AUTONUMBER_PROPERTYNAME = "AutoNumber";
    @Inject private FeedbackService   _feedback;

    @Inject
    ILoggingService _logging;

    @Inject
    private transient ModuleBusinessObjectProvider _businessObjectProvider;

    @Inject
    private transient ModuleViewProvider _moduleViewProvider;

    /**
     * Single pending action run once when the asset module view arrives, then cleared; each
     * deferral overwrites the previous one.
     */
    private IAction _onModuleViewLoaded;
    /**
     * Map features paired with the service that drew them, cleared on every ShowInMap call and
     * read only when callouts are built.
     */
    private HashMap<ArrayList<MapFeatureAsset>, MapSetupService> _assetMapCache = new HashMap<ArrayList<MapFeatureAsset>, MapSetupService>();
    private ArrayList<ShowInMapCallout> _callouts = null;
    private int _plottedColor = Color.RED;
    private int _selectionColor = Color.BLUE;
    private int _completionColor = Color.GREEN;
    /**
     * Auto number to work order number, taken from the passed business objects; a repeated auto
     * number keeps the last value.
     */
    public HashMap<Integer, String> _autoNumbers = new HashMap<Integer, String>();
    /**
     * Null until ShowInMap builds it; once built, later ShowInMap calls only scroll.
     * GetFormActivityFromMapInformation and the next/previous walks need it to be non-null.
     */
    public ArrayList<WorkOrderMapInformation> _workOrderInformation = null;
    /**
     * Filled from GetWorkOrder results in the module 14 path, or replaced by ShowInMap's key map
     * in the module 48 path.
     */
    public HashMap<Integer, String> _workOrderAutoNumbers = new HashMap<Integer, String>();

    //Reference to menu button
    private MenuItem _myMenuItem;

    private MapViewModel _viewModel;

    //need this for creating form after call back
    private ModuleView _assetModuleView = null;

    public ArrayList<ModuleBusinessObject> _moduleBusinessObjects = new ArrayList<ModuleBusinessObject>();
    /**
     * Stays 0 when the extras carry no ModuleID, which matches neither the 48 branch nor the 14
     * branch in ShowInMap.
     */
    public int _moduleIDOfForm = 0;

    private OpenInMapInformation()
    {
        AndroidHelperMethods.RoboInject(this);
    }

    public static OpenInMapInformation AttemptToCreateFromInformation(Bundle extras, final MapViewModel viewModel, final Context activity)
    {

        final OpenInMapInformation openInMapResult = new OpenInMapInformation();
        openInMapResult._plottedColor = viewModel.getUserSettings().PlottedColor;
        openInMapResult._completionColor = viewModel.getUserSettings().CompletionColor;
        openInMapResult._viewModel = viewModel;
        // The colors come from the user settings; the selection color keeps its default.
        Integer mdlId = (Integer)extras.get("ModuleID");
        if (mdlId != null)
            openInMapResult._moduleIDOfForm = mdlId;

        ArrayList<ModuleBusinessObject> businessObjects = (ArrayList)extras.get("ModuleBusinessObjects");

        // Returns null when there is nothing to plot, so callers must handle a null result.
        if (businessObjects == null || businessObjects.size() <= 0)
            return null;

        openInMapResult._moduleBusinessObjects = businessObjects;

        HashMap<Integer, String> autoNumberLookup = new HashMap<Integer, String>();
        // Integer.parseInt throws if an AutoNumber value is not numeric, and the whole creation
        // fails with it.
        for(ModuleBusinessObject bo : openInMapResult._moduleBusinessObjects)
            autoNumberLookup.put(Integer.parseInt(bo.getPropertyValue(AUTONUMBER_PROPERTYNAME)), bo.getPropertyValue(WORKORDERNUMBER_PROPERTYNAME));
        openInMapResult._autoNumbers = autoNumberLookup;

        // Without inline map editing the asset module view is never resolved, so _assetModuleView
        // stays null.
        if (!viewModel.getVersionInfo().SupportsInlineMapEditing())
            return openInMapResult;
        //check if we are a work order or module

        final ModuleView originatingView = (ModuleView)extras.getSerializable("ModuleView");

        if (originatingView != null) {
            //make sure we have the child view (assets view), getChildrenFor if needed
            if (originatingView.ModuleId == 48) {
                new RESTTask<ArrayList<ModuleView>>(activity) {
                    @Override
                    protected RESTCallResult<ArrayList<ModuleView>> Get() throws Exception {
                        return openInMapResult._moduleViewProvider.GetChildrenFor(originatingView.ItemsUrl);
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleView>>> result) {
                        // On either failure the user is informed and _assetModuleView stays null,
                        // so any pending action never runs.
                        if (result.Error != null) {
                            openInMapResult._feedback.InformUser("There was an error fetching assets from the work order. See log for details.");
                            return;
                        }
                        if (!result.Value.isSuccess()) {
                            openInMapResult._feedback.InformUser("There was an error fetching assets from the work order. See log for details.");
                            return;
                        }

                        // The first child view with module ID 14 becomes the asset view; if no
                        // such child exists nothing changes.
                        ModuleView findAssetList = Linq.FirstOrNull(result.Value.Content, view -> view.ModuleId == 14);

                        if (findAssetList != null) {
                            openInMapResult._assetModuleView = findAssetList;
                            if (openInMapResult._onModuleViewLoaded != null) {
                                // Runs whichever action was deferred last, then clears it so it
                                // cannot run twice.
                                openInMapResult._onModuleViewLoaded.Do();
                                openInMapResult._onModuleViewLoaded = null;
                            }
                        }
                    }
                }.executeInParallel();
            } else {
                // Any other originating view is used as the asset view directly.
                openInMapResult._assetModuleView = originatingView;
            }
        }

        return openInMapResult;
    }

    public void ShowInMap(MapViewModel viewModel, final IActionTG<Integer, Integer> scrollToContinuation) {
        //clear old map cache
        _assetMapCache.clear();

        // A second call only re-scrolls to each auto number and does not fetch anything again.
        if (_workOrderInformation != null) {
            //no need to rebuild it so just scroll
            for (Map.Entry<Integer, String> pair : _autoNumbers.entrySet())
                scrollToContinuation.Do(pair.getKey(), _moduleIDOfForm);
            return;
        }

        final OpenInMapInformation information = this;

        information._workOrderInformation = new ArrayList<WorkOrderMapInformation>();
        HashMap<Integer, String> currentNumbers = new HashMap<Integer, String>();
        for (final Map.Entry<Integer, String> pair : information._autoNumbers.entrySet()) {
            final int currentKey = pair.getKey();
            if (currentNumbers.containsKey(currentKey))
                continue;

            currentNumbers.put(currentKey, pair.getValue());
            //need to get the work order assets if opening in form activity FROM a work order
            if (information._moduleIDOfForm == 48) {
                viewModel.GetWorkOrderAssetChildren(currentKey, new IActionT<ArrayList<ModuleBusinessObject>>() {
                    @Override
                    public void Do(ArrayList<ModuleBusinessObject> result) {
                        WorkOrderMapInformation infoObject = new WorkOrderMapInformation();
                        infoObject.WorkOrderID = currentKey;
                        infoObject.WorkOrderCommonID = pair.getValue();
                        infoObject.WorkOrderAssets = result;
                        information._workOrderInformation.add(infoObject);
                        //call Scroll to ID here
                        scrollToContinuation.Do(currentKey, information._moduleIDOfForm);
                    }
                }, new IAction() {
                    @Override
                    public void Do() {
                        scrollToContinuation.Do(currentKey, information._moduleIDOfForm);
                    }
                });
            } else {
                Integer workOrderIDToGet = null;

                //this must be determined from the form activity passed
                if (information._moduleIDOfForm == 14) {
                    for(ModuleBusinessObject asset : _moduleBusinessObjects) {
                        if (asset.getAutoNumber() == currentKey) {
                            // Parsing LinkToWorkOrder throws if the value is not numeric.
                            final int workOrderID = Integer.parseInt(asset.getPropertyValue(ASSET_WORKORDERLINKING_PROPERTYNAME));
                            WorkOrderMapInformation workOrderMapInfo = Linq.FirstOrNull(information._workOrderInformation,
                                    workOrderInfo -> workOrderInfo.WorkOrderID == workOrderID);

                            if (workOrderMapInfo != null)
                                workOrderMapInfo.WorkOrderAssets.add(asset);
                            else {
                                workOrderIDToGet = workOrderID;
                                WorkOrderMapInformation infoObject = new WorkOrderMapInformation();
                                infoObject.WorkOrderID = workOrderIDToGet;
                                // The common ID is left empty here; only the auto number map
                                // receives the fetched work order number.
                                infoObject.WorkOrderCommonID = "";
                                infoObject.WorkOrderAssets.add(asset);
                                information._workOrderInformation.add(infoObject);
                            }
                        }
                    }
                }

                if (workOrderIDToGet != null) {
                    viewModel.GetWorkOrder(workOrderIDToGet, new IActionT<WorkOrder>() {
                            @Override
                            public void Do(WorkOrder result) {
                                // A null work order still scrolls; it just adds no entry to
                                // _workOrderAutoNumbers.
                                if (result != null)
                                    information._workOrderAutoNumbers.put(result.AutoNumber, result.WorkOrderNumber);

                                scrollToContinuation.Do(currentKey, information._moduleIDOfForm);

                            }
                    });
                }
                else {
                    //call Scroll to ID here
                    scrollToContinuation.Do(currentKey, information._moduleIDOfForm);
                }
            }

            // Assigned on every pass, so _workOrderAutoNumbers ends up as the same map that the
            // loop keeps filling.
            if (information._moduleIDOfForm == 48)
                information._workOrderAutoNumbers = currentNumbers;
        }
    }

    public void GetFormActivityFromMapInformation(final int autoNumber, final IActionT<MapAssetFormActivity> formActivityGetter)
    {

        // Needs ShowInMap to have built _workOrderInformation. Only the first work order holding
        // the auto number is used.
        for (final WorkOrderMapInformation info : _workOrderInformation) {
            final ModuleBusinessObject assetFound = Linq.FirstOrNull(info.WorkOrderAssets,
                    asset -> autoNumber == asset.getAutoNumber());
            if (assetFound != null) {
                // The form needs the asset module view; if that view has not loaded yet, creation
                // is deferred and replaces any earlier pending action.
                if (_assetModuleView != null)
                    CreateFormActivity(info, assetFound, formActivityGetter);
                else {
                    final OpenInMapInformation information = this;
                    _onModuleViewLoaded = new IAction() {
                        @Override
                        public void Do() {
                            information.CreateFormActivity(info, assetFound, formActivityGetter);
                        }
                    };
                }
                return;
            }
        }

        // Reached only when no work order lists this auto number.
        _feedback.InformUser("Unable to load asset information");
    }

    public void AddAssetInformation(ArrayList<MapFeatureAsset> features, MapSetupService mapService)
    {
        // The menu is shown only if it was hidden. The feature list is cached either way.
        if (_myMenuItem != null && !_myMenuItem.isVisible()) {
            if (_assetModuleView != null)
                _myMenuItem.setVisible(true);
            else {
                final OpenInMapInformation information = this;
                _onModuleViewLoaded = new IAction() {
                    @Override
                    public void Do() {
                        information._myMenuItem.setVisible(true);
                    }
                };
            }
        }

        _assetMapCache.put(features, mapService);
    }

    public ArrayList<ShowInMapCallout> GetCallouts()
    {
        // An empty list is rebuilt on every call, so callouts appear once features have been
        // cached.
        if(_callouts == null || _callouts.size() == 0)
            CreateCallouts();

        return _callouts;
    }

    public ShowInMapCallout GetExistingCallout(final OpenMapCalloutBase info)
    {
        // Matches by reference, so only the same callout object is returned. Needs _callouts to
        // have been built first.
        for (ShowInMapCallout callout : _callouts) {
            if (callout == info)
                return callout;
        }
        return null;
    }

    public void AddNewAssetCallout(ShowInMapCallout callout)
    {
        // Building from the cache first makes sure the new callout joins the cached ones instead
        // of replacing them.
        if (_callouts == null)
            CreateCallouts();

        _callouts.add(callout);
    }

    /**
     * Walks work orders and their assets in order. After the match, the next asset's
     * AssetCommonID1 selects the callout, wrapping from the last work order to the first. Example:
     * with A[1,2] and B[3], next of 2 returns the callout for 3, and next of 3 wraps to A and
     * returns the one for 1.
     */
    public ShowInMapCallout GetNextAssetCallout(int autoNumber)
    {
        boolean foundMatch = false;
        int index1 = 0;
        while (index1 < _workOrderInformation.size()) {
            WorkOrderMapInformation info = _workOrderInformation.get(index1);
            for(int index2 = 0; index2 < info.WorkOrderAssets.size(); index2++) {
                final ModuleBusinessObject assetObject = info.WorkOrderAssets.get(index2);
                if (assetObject.getAutoNumber() == autoNumber) {
                    // Meeting the matched asset a second time means the walk wrapped without
                    // finding another asset, as with a single asset overall.
                    if (foundMatch) {
                        _feedback.InformUser("No more asset records could be found.");
                        return null;
                    }
                    else
                        foundMatch = true;
                }
                else if (foundMatch) {
                    //since this is the next record just send back the callout with the matching ID
                    return Linq.FirstOrNull(_callouts,
                            callout -> TextUtils.equals(callout.GetCommonIDFieldFromDetailLayer(callout.GetDetailLayer(_viewModel)).toString(), assetObject.getPropertyValue(ASSET_COMMONID_PROPERTYNAME)));
                }
            }
            // The walk wraps only after a match; an auto number that is not present ends the loop
            // and returns null.
            if (foundMatch && index1 + 1 == _workOrderInformation.size())
                index1 = 0;
            else
                index1++;
        }
        return null;
    }

    /**
     * Same walk in reverse: work orders and each work order's assets are scanned from last to
     * first, wrapping from the first work order to the last. Example: with A[1,2] and B[3], the
     * previous of 3 goes to A and returns the callout for 2.
     */
    public ShowInMapCallout GetPreviousAssetCallout(int autoNumber)
    {
        boolean foundMatch = false;
        int index1 = _workOrderInformation.size() - 1;
        while (index1 >= 0) {
            WorkOrderMapInformation info = _workOrderInformation.get(index1);
            for(int index2 = info.WorkOrderAssets.size() - 1; index2 >= 0; index2--) {
                final ModuleBusinessObject assetObject = info.WorkOrderAssets.get(index2);
                if (assetObject.getAutoNumber() == autoNumber) {
                    if (foundMatch) {
                        _feedback.InformUser("No more asset records could be found.");
                        return null;
                    }
                    else
                        foundMatch = true;
                }
                else if (foundMatch) {
                    //since this is the previous record just send back the callout with the matching ID
                    return Linq.FirstOrNull(_callouts,
                            callout -> TextUtils.equals(callout.GetCommonIDFieldFromDetailLayer(callout.GetDetailLayer(_viewModel)).toString(), assetObject.getPropertyValue(ASSET_COMMONID_PROPERTYNAME)));
                }
            }
            // Mirrors the forward wrap: after a match, the walk jumps from the first work order
            // back to the last.
            if (foundMatch && index1 == 0)
                index1 = _workOrderInformation.size() - 1;
            else
                index1--;
        }

        return null;
    }

    public void AddNewWorkOrderAssetBusinessObject(ModuleBusinessObject bo, int workOrderId)
    {
        for (WorkOrderMapInformation workOrderInfo : _workOrderInformation) {
            // Appends to every entry with that ID; an unknown ID adds nothing.
            if (workOrderInfo.WorkOrderID == workOrderId)
                workOrderInfo.WorkOrderAssets.add(bo);
        }
    }

    public void UpdateExistingWorkOrderAsset(ModuleBusinessObject bo)
    {
        for (WorkOrderMapInformation workOrderInfo : _workOrderInformation) {
            final int autoNumber = bo.getAutoNumber();
            ModuleBusinessObject boAsset = Linq.FirstOrNull(workOrderInfo.WorkOrderAssets,
                    object -> object.getAutoNumber() == autoNumber);
            if (boAsset != null) {
                // Replaces the asset in place so its position, and with it the next/previous
                // order, is kept.
                int index = workOrderInfo.WorkOrderAssets.indexOf(boAsset);
                workOrderInfo.WorkOrderAssets.remove(index);
                workOrderInfo.WorkOrderAssets.add(index, bo);
            }
        }
    }

    private void CreateFormActivity(WorkOrderMapInformation info, ModuleBusinessObject assetFound, IActionT<MapAssetFormActivity> formActivityGetter) {
        // Example: work order 9 and asset 5 give "Work/WorkOrder/9/WorkOrderAssetList/5".
        String assetUrl = "Work/WorkOrder/" + info.WorkOrderID + "/WorkOrderAssetList/" + assetFound.getAutoNumber();
        Bundle extras = new Bundle();
        extras.putString("AssetUrl", assetUrl);
        extras.putSerializable("ModuleView", _assetModuleView);
        MapAssetFormActivity activity = new MapAssetFormActivity();
        activity.setArguments(extras);

        // The activity is only built here; showing it is left to the getter.
        formActivityGetter.Do(activity);
    }

    private void CreateCallouts()
    {
        _callouts = new ArrayList<ShowInMapCallout>();
        //build a callout for every cached asset that has a geometry
        for (Map.Entry<ArrayList<MapFeatureAsset>, MapSetupService> pair : _assetMapCache.entrySet())
        {
            for (MapFeatureAsset asset : pair.getKey()) {

                ShowInMapCallout reformedInfo = new ShowInMapCallout(new SolrerixFeatureInformation(asset),
                        asset.AssetData,
                        pair.getValue(),
                        _plottedColor,
                        _completionColor,
                        _viewModel);

                // Assets without a geometry get no callout.
                if (reformedInfo.GetGeometry() == null)
                    continue;

                final OpenInMapInformation information = this;

                // The lambda reads the view model each time it is called, so it reflects the
                // current editing state instead of a snapshot.
                reformedInfo.IsAssetEditing = () -> information._viewModel.getIsOpeningAssetForm();
                _callouts.add(reformedInfo);
            }
        }
    }

    public void SetMenuButton(MenuItem item)
    {
        _myMenuItem = item;
        // With no assets cached yet, the visibility is left alone; AddAssetInformation shows the
        // menu once features arrive.
        if (_assetMapCache.size() == 0) return;

        if (_assetModuleView != null)
            _myMenuItem.setVisible(true);
        else {
            final OpenInMapInformation information = this;
            _onModuleViewLoaded = new IAction() {
                @Override
                public void Do() {
                    information._myMenuItem.setVisible(true);
                }
            };
        }


    }

}
