/*
 * Keeps a list of map features picked for batch actions, draws each as a highlight graphic on a
 * shared GraphicsLayer, and creates work orders, requests or inspections for all of them at once.
 * SetNeededItems reads the detail layer's inspection types, so SetDetailLayer must run before it,
 * and both need onCreateView to have built the views and the adapter. AddToMultiSelectList skips
 * results whose common ID is already listed and pairs each new one with the graphic it adds.
 * Adapter rows and layer graphics are kept in step through row removal, Clear, Close and OnEnable.
 * Each create handler runs its REST calls through AddFetchTask and then reports through the
 * feedback service before opening a form or view.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.CompositeSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.ags.query.Query;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.UserSettings;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.providers.ILiveFormProvider;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.IOfflineStateProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.forms.NoDefaultFormException;
import com.solrerix.rest.views.ModuleViewProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.InspectionType;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.MultiSelectFetchResult;
import com.solrerix.tablet2.gis.providers.InspectionProvider;
import com.solrerix.tablet2.gis.providers.InspectionTypeProvider;
import com.solrerix.tablet2.gis.providers.RequestProvider;
import com.solrerix.tablet2.gis.providers.WorkOrderProvider;
import com.solrerix.tablet2.providers.ViewProvider;
import com.solrerix.tablet2.ui.modules.DefaultFormAndViewValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment panel for the multi-select tool. Through IHaveEnableDisableState the host can end box
 * highlighting with OnDisable and redraw the stored graphics with OnEnable.
 */
public class MultiSelectFragment extends ListFragmentTaskLoader implements IHaveEnableDisableState {

    //region Injection
    @Inject
    ILoggingService _logging;
    @Inject
    FeedbackService _feedback;
    @Inject
    ICurrentRestClientProvider _currentRestClientProvider;
    /**
     * Used once, in onCreateView, to load the user settings that supply the selection colour for
     * highlight symbols.
     */
    @Inject
    UserSettingsSQLRepository _userSettingsSQLRepository;
    @Inject
    ICurrentUserProvider _currentUserProvider;
    @Inject
    protected transient ModuleProvider _moduleProvider;
    @Inject
    private transient ModuleViewProvider _moduleViewProvider;
    @Inject
    RequestProvider _requestProvider;
    @Inject
    WorkOrderProvider _workOrderProvider;
    @Inject
    InspectionProvider _inspectionProvider;
    @Inject
    InspectionTypeProvider _inspectionTypeProvider;
    @Inject
    ViewProvider _viewProvider;
    @Inject
    ILiveFormProvider _formProvider;
    @Inject
    IOfflineStateProvider _offlineStateProvider;
    @Inject
    DefaultFormAndViewValidator _defaultFormAndViewValidator;
    //endregion

    //region Fields
    private ImageView _btn_MultiSelectBox;

    /**
     * Menu item whose icon Close resets to the plain selection tool icon.
     */
    private MenuItem _multiSelectButton;

    /**
     * Layer supplied by SetNeededItems. It holds one graphic per list row, but Clear and Close
     * call removeAll, which empties the whole layer.
     */
    private GraphicsLayer _graphicsLayer;

    /**
     * Map service ID, passed as a string to every provider call.
     */
    int _serviceID;

    /**
     * The detail layer's own list, taken by reference in GetInspectionTypes. More than one entry
     * brings up a picker; otherwise the first entry is used directly.
     */
    ArrayList<InspectionType> _inspectionTypes;

    /**
     * Blocks a second inspection-type pick while a confirmation or a creation is pending.
     */
    boolean _isBusy = false;

    /**
     * Posts the delayed re-show of a tapped row's graphic.
     */
    Handler handler = new Handler();

    /**
     * Set from inside the MultiSelectListAdapter constructor, so it always refers to the most
     * recently created adapter.
     */
    MultiSelectListAdapter _arrayAdapter;
    /**
     * Context given to SetNeededItems. Dialogs, popups and forms are built with it, not with the
     * adapter's own context.
     */
    Context _context;
    /**
     * When this map is non-empty, the work order button offers AddToWorkOrderPopup instead of
     * creating a new work order.
     */
    HashMap<Integer, String> _workOrderAutoNumbers;
    private TextView _countText;
    private TextView _noneLabel;
    private TextView _typeText;
    /**
     * Loaded in onCreateView. Its SelectionColor tints every highlight symbol.
     */
    private UserSettings _userSettings;

    /**
     * Decides which attribute identifies a feature (alias first, then the field name), which
     * LayerIndex is sent to providers, and which inspection types are offered.
     */
    MapServiceDetailLayer _detailLayer;
    /**
     * Flipped by the box button. It is a boxed Boolean that is unboxed when tested.
     */
    Boolean currentlyMultiHighLighting = false;

    /**
     * Built afresh on every SetNeededItems call and handed to OnBeginHighlightSelector when box
     * selection starts.
     */
    MultiSelectHighlightListener mapHighlightListener;
    /**
     * Hidden by GetInspectionTypes when the detail layer has no inspection types.
     */
    private ImageView _btn_multiCreateInspection;
    //endregion

    //region Context Menu / List Stuff

    class IdentifyResultAndGraphic {
        /**
         * Kept so OnEnable can add the same graphic back to the layer.
         */
        Graphic graphic;
        IAllowMultiSelect IdentifyResult;
        /**
         * ID returned by addGraphic. OnEnable replaces it because re-adding a graphic yields a new
         * ID, and row removal and the tap flash both rely on it.
         */
        int GraphicID;
    }

    /**
     * Renders each selected feature as a titled row with a remove button. Removing a row also
     * removes its graphic and updates the count.
     */
    class MultiSelectListAdapter extends ArrayAdapter<IdentifyResultAndGraphic> {
        /**
         * Besides passing the row layout to ArrayAdapter, this points the fragment's _arrayAdapter
         * field at the new adapter.
         */
        public MultiSelectListAdapter(Context context) {
            super(context, R.layout.multiselect_item);
            this._context = context;
            _arrayAdapter = this;
        }

        private Context _context;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.multiselect_item, null);
            }

            TextView title = (TextView) (row.findViewById(R.id.multiselect_item));

            IdentifyResultAndGraphic item = _arrayAdapter.getItem(position);
            title.setText(item.IdentifyResult.GetDisplayName());
            // Row height is 50 dp converted to pixels for the current screen density.
            title.setHeight(AndroidHelperMethods.GetPixelsFromDPI(_context, 50));
            ImageView deleteButton = (ImageView) row.findViewById(R.id.btn_remove);
            // The listener captures this item, so the click removes exactly the entry that was
            // bound when it was set.
            deleteButton.setOnClickListener(v -> {
                _arrayAdapter.remove(item);
                // Removes the graphic by the ID stored with the item, which keeps the map in step
                // with the list.
                _graphicsLayer.removeGraphic(item.GraphicID);

                // The "none" label reappears only when the last row is gone. The count is
                // refreshed on every removal.
                if (_arrayAdapter.getCount() == 0) {
                    _noneLabel.setVisibility(View.VISIBLE);
                }
                _countText.setText(String.valueOf(_arrayAdapter.getCount()));

            });
            return row;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Injection must come first because the settings lookup below uses injected repositories.
        AndroidHelperMethods.RoboInject(this);

        View view = inflater.inflate(R.layout.multiselect_fragment, null);
        view.setBackgroundResource(R.drawable.border_background);

        // Creating the adapter also assigns _arrayAdapter, which every later list method uses.
        setListAdapter(new MultiSelectListAdapter(getActivity()));

        ImageView multiCreateWorkOrder = (ImageView) view.findViewById(R.id.multiselect_createworkorder);
        multiCreateWorkOrder.setOnClickListener(MultiSelectCreateWorkOrder_Clicked);

        ImageView multiCreateRequest = (ImageView) view.findViewById(R.id.multiselect_createrequest);
        multiCreateRequest.setOnClickListener(MultiSelectCreateRequest_Clicked);

        _btn_multiCreateInspection = (ImageView) view.findViewById(R.id.multiselect_createinspection);
        _btn_multiCreateInspection.setOnClickListener(MultiSelectCreateInspection_Clicked);

        _btn_MultiSelectBox = (ImageView) view.findViewById(R.id.select_many_box);
        _btn_MultiSelectBox.setOnClickListener(highlightSelector_clickListener);

        ImageView multiClose = (ImageView) view.findViewById(R.id.multiselect_close);
        multiClose.setOnClickListener(MultiSelectClose_Clicked);

        _countText = (TextView) view.findViewById(R.id.multiselect_count);
        _countText.setText("0");

        _noneLabel = (TextView) view.findViewById(R.id.multiselect_nonelabel);
        _typeText = (TextView)view.findViewById(R.id.multiselect_typetext);

        // Settings are keyed by the current user and the current REST client's AutoNumber.
        // SelectionColor is read from them in AddToMultiSelectList.
        _userSettings = _userSettingsSQLRepository.GetBy(_currentUserProvider.getCurrentUser(), _currentRestClientProvider.getCurrentRestClient().AutoNumber);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Registered here because getListView needs the view built by onCreateView.
        registerForContextMenu(getListView());
    }


    /**
     * Called with mapHighlightListener when box selection starts. When it is null, the mode still
     * toggles but nothing is notified.
     */
    public IActionT<MultiSelectHighlightListener> OnBeginHighlightSelector;
    /**
     * Called by DisableHighlighting whenever highlighting ends, including from Clear and
     * OnDisable.
     */
    public IAction onEndHighlightSelector;

    View.OnClickListener highlightSelector_clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The first tap marks the button as selected and starts box selection. The next tap
            // goes through DisableHighlighting, which restores the icon and calls
            // onEndHighlightSelector.
            if (!currentlyMultiHighLighting) {
                _btn_MultiSelectBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.multi_select_selected));
                if (OnBeginHighlightSelector != null) {
                    OnBeginHighlightSelector.Do(mapHighlightListener);
                }
                currentlyMultiHighLighting = true;
            } else {
                DisableHighlighting();
            }
        }
    };

    //endregion

    //region Public Methods
    public <T extends IAllowMultiSelect> boolean AddToMultiSelectList(ArrayList<T> identifyResults) {
        // Becomes true if any incoming result was already listed, which tells the caller that at
        // least one duplicate was skipped.
        boolean foundSelected = false;

        //For every result we have a new one
        for (T identifyResult : identifyResults) {
            boolean foundIdentify = false;
            // Duplicates are detected by the value of the detail layer's common ID field, not by
            // object identity.
            Object currentCommonIDFieldValue = identifyResult.GetCommonIDFieldFromDetailLayer(_detailLayer);

            //Loop through the list's items and see if we've already got this item added
            for (int n = 0; n < _arrayAdapter.getCount(); n++) {
                // The scan does not stop at a match. Example: the list holds IDs 7 and 9 and
                // results 9 and 12 arrive; 9 is skipped, 12 is added, and true is returned.
                if (HelperMethods.isEqual(currentCommonIDFieldValue, _arrayAdapter.getItem(n).IdentifyResult.GetCommonIDFieldFromDetailLayer(_detailLayer))) {
                    foundIdentify = true;
                    foundSelected = true;
                }
            }

            if (!foundIdentify) {
                HashMap<String, Object> attributes = new HashMap<>();
                // The label prefers the field alias, so a row-graphic attribute reads as "<alias
                // or field name> - <display name>".
                String fieldName = _detailLayer.AliasNameForCommonIdField != null ? _detailLayer.AliasNameForCommonIdField : _detailLayer.CommonIdFieldName;
                attributes.put("data", fieldName + " - " + identifyResult.GetDisplayName());

                // Any geometry type other than point, polyline or polygon leaves the symbol null
                // when the graphic is created.
                Symbol symbol = null;
                switch (identifyResult.GetGeometry().getType()) {
                    case POINT:
                        // Points get two stacked circles: a size-50 circle with colour value 0 and
                        // a width-10 outline in the selection colour, and a size-20 filled dot in
                        // the selection colour.
                        SimpleMarkerSymbol sms = new SimpleMarkerSymbol(0, 50,
                                SimpleMarkerSymbol.STYLE.CIRCLE);
                        sms.setOutline(new SimpleLineSymbol(_userSettings.SelectionColor, 10));
                        SimpleMarkerSymbol symbol2 = new SimpleMarkerSymbol(_userSettings.SelectionColor, 20, SimpleMarkerSymbol.STYLE.CIRCLE);

                        ArrayList<Symbol> pointSymbols = new ArrayList<>();
                        pointSymbols.add(sms);
                        pointSymbols.add(symbol2);
                        symbol = new CompositeSymbol(pointSymbols);
                        break;
                    case POLYLINE:
                        // Lines are drawn 6 wide in the selection colour.
                        SimpleLineSymbol lineSymbol = new SimpleLineSymbol(_userSettings.SelectionColor, 6);
                        symbol = lineSymbol;
                        break;
                    case POLYGON:
                        // Polygons are filled with the selection colour.
                        SimpleFillSymbol polygonSymbol = new SimpleFillSymbol(_userSettings.SelectionColor);
                        symbol = polygonSymbol;
                }
                Graphic graphic = new Graphic(identifyResult.GetGeometry(), symbol, attributes);
                // The returned ID is stored with the row so that removal and the tap flash can
                // address this graphic.
                int graphicID = _graphicsLayer.addGraphic(graphic);

                // Hides the "none" label as soon as a first item appears.
                if(_noneLabel.getVisibility() == View.VISIBLE){
                    _noneLabel.setVisibility(View.GONE);
                }

                IdentifyResultAndGraphic result = new IdentifyResultAndGraphic();
                result.IdentifyResult = identifyResult;
                result.GraphicID = graphicID;
                result.graphic = graphic;

                _arrayAdapter.add(result);
                // The count label is updated after every single addition, not once at the end.
                _countText.setText(String.valueOf(_arrayAdapter.getCount()));
            }
        }

        return foundSelected;
    }

    /**
     * Order matters. GetInspectionTypes needs _detailLayer already set, and Clear empties the list
     * and the layer and ends any highlighting before a new highlight listener replaces the old
     * one.
     */
    public void SetNeededItems(GraphicsLayer graphicsLayer, MenuItem multiSelectButton, int serviceID, Context contextImf, HashMap<Integer, String> workOrderAutoNumbers, MapView mapView, IActionT<Query> onQueryCreated) {
        this._graphicsLayer = graphicsLayer;
        this._multiSelectButton = multiSelectButton;
        this._serviceID = serviceID;
        this._context = contextImf;
        this._workOrderAutoNumbers = workOrderAutoNumbers;
        GetInspectionTypes();
        this.Clear();

        // The highlight listener draws on the same graphics layer and passes each Query it builds
        // to onQueryCreated.
        mapHighlightListener = new MultiSelectHighlightListener(contextImf, mapView, graphicsLayer);
        mapHighlightListener.onQueryCreated = onQueryCreated;
    }

    /**
     * Returns false, and leaves the type label alone, when the same layer instance is passed
     * again. Otherwise it stores the layer, shows its toString in the label and returns true.
     */
    public boolean SetDetailLayer(MapServiceDetailLayer layer){
        if (layer == _detailLayer)
            return false;

        _detailLayer = layer;
        _typeText.setText(layer.toString());
        return true;
    }
    //endregion


    //region Private Methods
    private void DisableHighlighting() {
        // Restores the unselected box icon. Highlighting is always marked off, whether or not an
        // end callback is set.
        _btn_MultiSelectBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.multi_select));
        if (onEndHighlightSelector != null) {
            onEndHighlightSelector.Do();
        }

        currentlyMultiHighLighting = false;
    }


    /**
     * Despite the name, this returns the common ID of the item at the given index. It tries the
     * alias key first and then CommonIdFieldName. Example: no alias entry and CommonIdFieldName
     * maps to 1042 gives "1042". It returns null when neither key has a value.
     */
    final String GetDisplayValue(int count) {
        IdentifyResultAndGraphic item = _arrayAdapter.getItem(count);
        Map<String, Object> attributes = item.IdentifyResult.GetAttributes();
        Object id = attributes.get(_detailLayer.AliasNameForCommonIdField);

        if (id == null) {
            id = attributes.get(_detailLayer.CommonIdFieldName);
            if (id == null)
                return null;
        }

        return id.toString();
    }


    //region Menu Button Methods


    public MultiSelectFragment() {

//Creating A Work Order
        MultiSelectCreateWorkOrder_Clicked = new View.OnClickListener() {
            // Every create handler first refuses to run while offline and does nothing when the
            // list is empty.
            public void onClick(View v) {
                if (_offlineStateProvider.getIsOffline()) {
                    _feedback.InformUser("The dashboard is currently offline. You must take the dashboard online to add data.");
                    return;
                }

                if (_arrayAdapter.getCount() > 0) {
                    // With known work order numbers, the user can add all selected assets to an
                    // existing work order through the popup.
                    if (!HelperMethods.IsEmpty(_workOrderAutoNumbers)) {
                        ArrayList<String> ids = new ArrayList<>();

                        for (int n = 0; n < _arrayAdapter.getCount(); n++) {
                            // An entry may be null when an item has no common ID value.
                            String thisID = GetDisplayValue(n);

                            ids.add(thisID);
                        }

                        // The service ID and the layer index are passed as strings; the fourth
                        // argument is null.
                        AddToWorkOrderPopup popup = new AddToWorkOrderPopup(_context, String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), null, ids, _workOrderAutoNumbers);
                        popup.Show();

                    } else {
                        //Show confirmation message
                        AlertDialog.Builder alert = new AlertDialog.Builder(_context);

                        // Without existing work orders, a new one is created after confirmation.
                        alert.setTitle("Create Work Order");
                        alert.setMessage("Are you sure you want to create a work order for the selected records?");

                        //If the user selects YES then attempt to create the work order and do the other stuff
                        alert.setPositiveButton("Yes", (dialog, tempOut) -> {

                            // The first lambda does the calls. Its return value reaches the second
                            // lambda as Value, and an exception it throws arrives as Error, as the
                            // NoDefaultFormException check shows.
                            AddFetchTask(() -> {
                                // 48 is the work order module
                                if(!_defaultFormAndViewValidator.HasDefaultForm(48, false) ){
                                    throw new NoDefaultFormException();
                                }
                                // The new work order is created for the first selected asset only.
                                // The rest are attached afterwards.
                                return _workOrderProvider.CreateWorkOrderForAsset(String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), GetDisplayValue(0));
                            }, createWorkOrderResult -> {
                                // An Error stops the flow. A missing default form gets its own
                                // message; either way the error is logged.
                                if (createWorkOrderResult.Error != null) {

                                    if (createWorkOrderResult.Error instanceof NoDefaultFormException) {
                                        _feedback.InformUser("No default form found for work orders.");
                                        _logging.Log("Map", "Create Work Order", createWorkOrderResult.Error);
                                        return;
                                    } else {
                                        _feedback.InformUser("A problem occurred while attempting to create a work order. See log for details.");
                                        _logging.Log("Map", "Create Work Order", createWorkOrderResult.Error);
                                        return;
                                    }
                                }

                                // A returned but unsuccessful result shows the server's
                                // CustomError description when it has one, else a generic message.
                                if (createWorkOrderResult.Value != null && !createWorkOrderResult.Value.isSuccess()) {
                                    if (createWorkOrderResult.Value.CustomError != null && createWorkOrderResult.Value.CustomError.Description != null && !createWorkOrderResult.Value.CustomError.Description.isEmpty()) {
                                        _feedback.InformUser(createWorkOrderResult.Value.CustomError.Description);
                                    } else {
                                        _feedback.InformUser("A problem occurred while attempting to create a work order.");
                                    }
                                    return;
                                }

                                // The new work order's ID is the last path segment of its DataUrl;
                                // for example, a URL ending in "/5521" gives "5521".
                                String[] workOrderUrlSegments = createWorkOrderResult.Value.Content.DataUrl.split("/");

                                final String workOrderDetailID = workOrderUrlSegments[workOrderUrlSegments.length-1];

                                // The other assets are added only when more than one was selected.
                                // With a single asset, the form opens straight away.
                                if (_arrayAdapter.getCount() > 1) {

                                    AddFetchTask(() -> {
                                        //Start at 1 because we've already added the first in our request for a new work order
                                        ArrayList<MultiSelectFetchResult> fetchResults = new ArrayList<>();
                                        for (int n = 1; n < _arrayAdapter.getCount(); n++) {
                                            MultiSelectFetchResult fetchResult = new MultiSelectFetchResult();
                                            String thisID = GetDisplayValue(n);
                                            // Each add is caught on its own, so one failing asset
                                            // does not stop the others. The failure is kept with
                                            // that asset's ID.
                                            try {
                                                fetchResult.Response = _workOrderProvider.AddToWorkOrder(String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), thisID, workOrderDetailID);
                                            } catch (Throwable t) {
                                                fetchResult.Error = t;
                                                _logging.Log("Map", "Create Work Order", t);
                                            }

                                            fetchResult.ID = thisID;
                                            fetchResults.add(fetchResult);
                                        }

                                        // The per-asset results travel as the Content of a
                                        // RESTCallResult and are cast back to the list in the
                                        // handler.
                                        RESTCallResult<Object> result = new RESTCallResult<>();
                                        result.Content = fetchResults;

                                        return result;
                                    }, addToWorkOrderResult -> {
                                        ArrayList<String> fetchMessages = new ArrayList<>();
                                        for (MultiSelectFetchResult fetchResult : (ArrayList<MultiSelectFetchResult>)addToWorkOrderResult.Value.Content) {
                                            // An asset counts as failed when its call threw or its
                                            // response was unsuccessful. A success is still
                                            // reported when the outer result carries a
                                            // CustomError.
                                            if (fetchResult.Error != null || !fetchResult.Response.isSuccess()) {
                                                _logging.Log("Map", "Create Work Order", fetchResult.Error);
                                                fetchMessages.add(fetchResult.ID + ": " + (fetchResult.Error != null ? fetchResult.Error.getMessage() : "Asset could not be added.") + "\r\n");
                                            } else if (addToWorkOrderResult.Value != null && addToWorkOrderResult.Value.CustomError != null) {
                                                fetchMessages.add(fetchResult.ID + ": " + addToWorkOrderResult.Value.CustomError.Description +
                                                        "\r\n");
                                            }
                                        }

                                        // Example: 4 assets selected gives 3 adds. If all 3 fail,
                                        // only the "no assets could be added" notice appears and
                                        // no form opens. If 1 fails, the partial-success message
                                        // is shown and the form opens.
                                        String message = "Work Order created successfully.";

                                        if (fetchMessages.size() > 0) {
                                           _logging.Log("Map", "Create Work Order", "Problem Adding assets to workorder", fetchMessages.toString());
                                           if (fetchMessages.size() == ((ArrayList<MultiSelectFetchResult>) addToWorkOrderResult.Value.Content).size()) {
                                                _feedback.InformUser("Work Order was created, But no assets could be added. See log for details.");
                                                return;
                                            } else {
                                                message = "Work Order created successfully. Some assets could not be added to the work order. See log for details.";
                                            }
                                        }

                                        _feedback.InformUser(message);

                                        // The form that is opened is the one for the work order
                                        // created above.
                                        CommandResponse workOrderRESTResponse = createWorkOrderResult.Value.Content;

                                        // The form opens with the DataUrl and ModuleId from the
                                        // creation response, not from the add calls.
                                        _formProvider.ShowDefaultForm(MultiSelectFragment.this._context, workOrderRESTResponse.DataUrl, workOrderRESTResponse.ModuleId, null, null);
                                    });

                                } else {
                                    // Single-asset path: the work order already covers the only
                                    // asset.
                                    _feedback.InformUser("Work Order created successfully.");

                                    _formProvider.ShowDefaultForm(MultiSelectFragment.this._context, createWorkOrderResult.Value.Content.DataUrl, createWorkOrderResult.Value.Content.ModuleId, null, null);
                                }
                            });
                        });

                        // "No" only closes the confirmation; nothing is created.
                        alert.setNegativeButton("No", (dialog, whichButton) -> {
                            dialog.dismiss();
                        });

                        alert.show();
                    }
                }
            }
        };

//Creating A Request
        MultiSelectCreateRequest_Clicked = new View.OnClickListener() {
            // Creates one request per selected asset after confirmation, then opens a view listing
            // the new requests.
            public void onClick(View v) {
                if (_offlineStateProvider.getIsOffline()) {
                    _feedback.InformUser("The dashboard is currently offline. You must take the dashboard online to add data.");
                    return;
                }

                if (_arrayAdapter.getCount() > 0) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(_context);

                    alert.setTitle("Create Request");
                    alert.setMessage("Are you sure you want to create requests for the selected records?");


                    alert.setPositiveButton("Yes", (dialog, whichButton) -> {

                        // The default form check runs before any request is made, so a missing
                        // form aborts the whole batch.
                        AddFetchTask(() -> {

                            // 50 is the request module
                            if(! _defaultFormAndViewValidator.HasDefaultForm(50, false)){
                                throw new NoDefaultFormException();
                            }

                            ArrayList<MultiSelectFetchResult> fetchResults = new ArrayList<>();

                            for (int n = 0; n < _arrayAdapter.getCount(); n++) {
                                MultiSelectFetchResult fetchResult = new MultiSelectFetchResult();
                                String thisID = GetDisplayValue(n);

                                try {
                                    // Each asset's call is caught separately, so the batch keeps
                                    // going and failures are kept per asset.
                                    fetchResult.Response = _requestProvider.CreateRequestForAsset(String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), thisID);
                                } catch (Throwable t) {
                                    fetchResult.Error = t;
                                    _logging.Log("Map", "Create Request", t);
                                }

                                fetchResult.ID = thisID;
                                fetchResults.add(fetchResult);
                            }

                            // The list is returned directly as the Value, unlike the work order
                            // flow, which wraps it in a RESTCallResult.
                            return fetchResults;
                        },createRequestResult -> {
                            // A null Value without an Error is reported here. Errors are handled below.
                            if (createRequestResult.Value == null && createRequestResult.Error == null) {
                                _feedback.InformUser("A problem occurred while attempting to create a request.");
                                return;
                            }

                            if(createRequestResult.Error != null){
                                if (createRequestResult.Error instanceof NoDefaultFormException) {
                                    _feedback.InformUser("No default form found for inspection type.");
                                } else {
                                    _feedback.InformUser("A problem occurred while attempting to create a request. See log for details.");
                                }

                                _logging.Log("Map", "Create Inspection", createRequestResult.Error);
                                return;
                            }

                            ArrayList<String> badIDs = new ArrayList<>();
                            String newRequestUrl = null;
                            ArrayList<String> requestIDs = new ArrayList<>();

                            // Each result is checked in order: a thrown error, then a non-empty
                            // CustomError description, then an unsuccessful response. Each of
                            // these shows its own message and lists the asset as bad, so several
                            // messages can appear.
                            for (MultiSelectFetchResult fetchResult : createRequestResult.Value) {
                                RESTCallResult<CommandResponse> responseResult = fetchResult.Response;
                                if (fetchResult.Error != null) {
                                    _feedback.InformUser("A problem occurred while attempting to create a request. See log for details.");
                                    _logging.Log("Map", "Create Request", fetchResult.Error);
                                    badIDs.add(fetchResult.ID);
                                } else if(responseResult.CustomError != null && !TextUtils.isEmpty(responseResult.CustomError.Description)){
                                    _feedback.InformUser(responseResult.CustomError.Description);
                                    badIDs.add(fetchResult.ID);
                                }else if (!responseResult.isSuccess()) {
                                    _feedback.InformUser("A problem occurred while attempting to create a request.");
                                    badIDs.add(fetchResult.ID);
                                } else {
                                    // newRequestUrl ends up holding the last successful URL.
                                    // requestIDs collects the last path segment of each one.
                                    newRequestUrl = responseResult.Content.DataUrl;
                                    //add request ID
                                    requestIDs.add(newRequestUrl.substring(newRequestUrl.lastIndexOf("/") + 1));
                                }
                            }

                            if (badIDs.size() > 0) {
                                // The bad IDs are joined with ", " and the list ends with a
                                // period. Example: bad IDs A and B give "...: A, B.".
                                String message = "Requests created successfully. Requests could not be created for the following assets: ";
                                for (int i = 0; i < badIDs.size(); i++) {
                                    String badID = badIDs.get(i);
                                    if (i == badIDs.size() - 1) {
                                        message = message + badID + ".";
                                    } else {
                                        message = message + badID + ", ";
                                    }
                                }

                                _feedback.InformUser(message);
                            }

                            // The view opens only when at least one request succeeded.
                            if (newRequestUrl != null) {

                                // Example: successes ending in /31 and then /32 give
                                // "<base>/?idlist=31,32", where base is the last URL with its
                                // final segment removed.
                                String viewUrl = newRequestUrl.substring(0, newRequestUrl.lastIndexOf("/")) + "/?idlist=" + Linq.Join(requestIDs, ",");
                                _viewProvider.ShowDefaultView(MultiSelectFragment.this.getActivity(), viewUrl, 50, false);
                                _feedback.InformUser("Requests created successfully.");
                            }
                        });
                    });

                    alert.setNegativeButton("No", (dialog, whichButton) -> {
                        dialog.dismiss();
                    });

                    alert.show();
                }
            }
        };

        // Creates inspections of one chosen type for every selected asset.
        MultiSelectCreateInspection_Clicked = new View.OnClickListener() {
            public void onClick(View v) {
                if (_offlineStateProvider.getIsOffline()) {
                    _feedback.InformUser("The dashboard is currently offline. You must take the dashboard online to add data.");
                    return;
                }

                if (_arrayAdapter.getCount() > 0) {
                    IdentifyResultAndGraphic firstIdentify = _arrayAdapter.getItem(0);
                    Map<String, Object> attributes = firstIdentify.IdentifyResult.GetAttributes();

                    // Stops silently when the first item has no common ID value.
                    Object assetId = GetDisplayValue(0);
                    if (assetId == null) {
                        return;
                    }

                    // More than one type brings up a picker. Otherwise the only type is used;
                    // GetInspectionTypes hides this button when the list is empty.
                    if(_inspectionTypes.size() > 1) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(_context);

                        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View listPopup = inflater.inflate(R.layout.inspection_popup, null);
                        dialog.setView(listPopup);

                        ListView inspectionTypeList = (ListView) listPopup.findViewById(R.id.inspectiontype_list);
                        // Each type is listed by its toString.
                        inspectionTypeList.setAdapter(new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, _inspectionTypes));

                        // The indicator shows from a pick until the confirmation is declined or
                        // cancelled.
                        LoadingIndicator indicator = (LoadingIndicator)listPopup.findViewById(R.id.progress);

                        // Cancel only hides the indicator; the dialog closes by itself.
                        dialog.setNegativeButton("Cancel", (dialog1, which) -> indicator.setVisibility(View.GONE));

                        // Created up front so that the inner "Yes" can dismiss the picker.
                        AlertDialog alertDialog = dialog.create();

                        inspectionTypeList.setOnItemClickListener((parent, view, position, id) -> {
                            // _isBusy blocks a second pick while a confirmation or a creation is
                            // pending. It is reset by "No", by cancelling the confirmation, or when
                            // CreateInspections reports back.
                            if (_isBusy) return;

                            _isBusy = true;
                            indicator.setVisibility(View.VISIBLE);
                            AlertDialog.Builder alert = new AlertDialog.Builder(_context);

                            alert.setTitle("Create Inspections");
                            alert.setMessage("Are you sure you want to create inspections for the selected records?");

                            //If the user selects YES then attempt to create the inspections
                            alert.setPositiveButton("Yes", (dialog12, whichButton) -> {
                                // ArrayAdapter item IDs equal positions, so id indexes
                                // _inspectionTypes directly.
                                alertDialog.dismiss();
                                InspectionType inspectionType = _inspectionTypes.get((int) id);
                                // _isBusy stays true here and is reset when CreateInspections
                                // reports back.
                                CreateInspections(inspectionType);
                            });
                            alert.setNegativeButton("No", (dialog1, which) -> {
                                _isBusy = false;
                                indicator.setVisibility(View.GONE);
                                dialog1.dismiss();
                            });
                            alert.setOnCancelListener(dialog1 -> {
                                _isBusy = false;
                                indicator.setVisibility(View.GONE);
                            });
                            alert.show();
                        });
                        alertDialog.show();
                    } else {
                        // Single-type path: no picker and no confirmation.
                        CreateInspections(_inspectionTypes.get(0));
                    }
                }
            }
        };
    }





    /**
     * Shared by both inspection paths. It checks for a default form for the type's ModuleId,
     * creates one inspection per selected asset, reports failures, and opens a list view of the
     * new inspections.
     */
    final void CreateInspections(InspectionType inspectionType) {

        AddFetchTask(() -> {
            if(!_defaultFormAndViewValidator.HasDefaultForm(inspectionType.ModuleId, false)){
                throw new NoDefaultFormException();
            }

            ArrayList<MultiSelectFetchResult> fetchResults = new ArrayList<MultiSelectFetchResult>();
            for (int n = 0; n < _arrayAdapter.getCount(); n++) {
                MultiSelectFetchResult fetchResult = new MultiSelectFetchResult();
                String thisID = GetDisplayValue(n);
                try {
                    // Each call is caught separately, so one failing asset does not stop the rest.
                    fetchResult.Response = _inspectionProvider.CreateInspection(String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), thisID, inspectionType);
                } catch (Throwable t) {
                    fetchResult.Error = t;
                    _logging.Log("Map", "Create Inspection", t);
                }

                fetchResult.ID = thisID;
                fetchResults.add(fetchResult);
            }

            return fetchResults;
        }, createInspectionResult -> {
            // Reset first, so every return path below frees the picker for another choice.
            _isBusy = false;

            // A null Value without an Error is reported here. Errors are handled below.
            if (createInspectionResult.Value == null && createInspectionResult.Error == null) {
                _feedback.InformUser("A problem occurred while attempting to create an inspection.");
                return;
            }

            if(createInspectionResult.Error != null){
                if (createInspectionResult.Error instanceof NoDefaultFormException) {
                    _feedback.InformUser("No default form found for inspection type.");
                } else {
                    _feedback.InformUser("A problem occurred while attempting to create an inspection. See log for details.");
                }

                _logging.Log("Map", "Create Inspection", createInspectionResult.Error);
                return;
            }

            ArrayList<String> badIDs = new ArrayList<>();
            CommandResponse inspectionResponse = null;
            ArrayList<String> ids = new ArrayList<String>();

            // Only a thrown error adds the asset to badIDs. A CustomError description or an
            // unsuccessful response shows a message but is not listed.
            for (MultiSelectFetchResult result : createInspectionResult.Value) {
                RESTCallResult<CommandResponse> responseResult = result.Response;

                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while attempting to create an inspection. See log for details.");
                    _logging.Log("Map", "Create Inspection", result.Error);
                    badIDs.add(result.ID);
                }else if(responseResult.CustomError != null && responseResult.CustomError.Description != null && !responseResult.CustomError.Description.isEmpty()) {
                    _feedback.InformUser(responseResult.CustomError.Description);
                }else if (!responseResult.isSuccess()) {
                    _feedback.InformUser("A problem occurred while attempting to create an inspection.");
                } else {
                    // Keeps the last successful response; its ModuleId chooses the list view. The
                    // ID is the URL's last path segment.
                    inspectionResponse = responseResult.Content;
                    String newInspectionURL = inspectionResponse.DataUrl;
                    //add inspection ID
                    ids.add(newInspectionURL.substring(newInspectionURL.lastIndexOf("/") + 1));
                }
            }

            if (badIDs.size() > 0) {
                // Bad IDs are joined the same way as in the request flow: ", " between IDs and a
                // period at the end.
                String message = "Inspections created successfully. Inspections could not be created for the following assets: ";
                for (int i = 0; i < badIDs.size(); i ++) {
                    String badID = badIDs.get(i);
                    if (i == badIDs.size() - 1) {
                        message = message + badID + ".";
                    } else {
                        message = message + badID + ", ";
                    }
                }

                _feedback.InformUser(message);
            }
            // The view opens only when at least one inspection succeeded.
            if (inspectionResponse != null) {

                //This gets an inspection list view
                final int inspectionModuleId = inspectionResponse.ModuleId;
                // Returns null when the module has no default view URL. Otherwise it fetches the
                // view definition for that URL.
                AddRestTask(() -> {
                    if(_moduleProvider.getDefaultViewURLFor(inspectionModuleId) == null){
                        return null;
                    }

                    return _moduleViewProvider.GetViewFor(_moduleProvider.getDefaultViewURLFor(inspectionModuleId));
                }, moduleViewResult -> {
                    if(moduleViewResult == null){
                        _feedback.InformUser("Inspections created successfully, but view was unable to be openend. view log for more information.");
                        return;
                    }

                    // The view fails when the lookup reported an Error or an unsuccessful Value;
                    // the inspections themselves have already been created.
                    if(moduleViewResult.Error != null || !moduleViewResult.Value.isSuccess()){
                        _feedback.InformUser("Inspections created successfully, but view was unable to be openend. view log for more information.");
                        _logging.Log("Module View", "Create Inspection", moduleViewResult.Error);
                        return;
                    }

                    // The view is opened on its DataUrl filtered by "?idlist=" followed by the new
                    // IDs joined with commas.
                    _viewProvider.ShowDefaultView(MultiSelectFragment.this.getActivity(), moduleViewResult.Value.Content.DataUrl + "?idlist=" + Linq.Join(ids, ","), inspectionModuleId, false);
                });
            }
        });
    }


    /**
     * The three create listeners are assigned in the constructor.
     */
    View.OnClickListener MultiSelectCreateWorkOrder_Clicked;

    View.OnClickListener MultiSelectCreateRequest_Clicked;

    View.OnClickListener MultiSelectCreateInspection_Clicked;

    View.OnClickListener MultiSelectClose_Clicked = view -> Close();

    //endregion

    public void OnDisable(IActionT<Boolean> onComplete) {
        // Ends highlighting and always reports true to the callback, if one is given.
        DisableHighlighting();
        if (onComplete != null) {
            onComplete.Do(true);
        }
    }

    public void OnEnable() {
        // Re-adds every stored graphic and saves the new ID, so that removal and flashing keep
        // hitting the right graphic.
        for (int i = 0; i < _arrayAdapter.getCount(); i ++) {
            IdentifyResultAndGraphic result = _arrayAdapter.getItem(i);
            result.GraphicID = _graphicsLayer.addGraphic(result.graphic);
        }
    }


    //endregion

    //region Event Handlers
    public void Close() {
        // Clear already empties the list and the layer, ends highlighting and resets the count and
        // label. Close additionally hides the fragment and resets the menu icon.
        this.Clear();
        ToggleMultiSelectFragment();
        this._multiSelectButton.setIcon(R.drawable.selection_tool32);
        _countText.setText("0");
        _noneLabel.setVisibility(View.VISIBLE);
        _graphicsLayer.removeAll();
    }

    /**
     * Only hides this fragment, through a committed transaction; it never shows it.
     */
    private void ToggleMultiSelectFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        ft.hide(this);
        ft.commit();
    }


    private void GetInspectionTypes() {
        // The create inspection button is shown only when the detail layer offers at least one
        // inspection type.
        if (_detailLayer.InspectionTypes.size() > 0) {
            _btn_multiCreateInspection.setVisibility(View.VISIBLE);
        } else {
            _btn_multiCreateInspection.setVisibility(View.GONE);
        }
        _inspectionTypes = _detailLayer.InspectionTypes;
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Looks up the row's graphic ID. Flashing uses whatever ID is current, including one
        // refreshed by OnEnable.
        IdentifyResultAndGraphic item = _arrayAdapter.getItem(position);
        final int graphicID = item.GraphicID;
        // Tapping a row flashes its graphic: it is hidden now and shown again 200 ms later by a
        // runnable bound to that row's graphic.
        _graphicsLayer.setGraphicVisible(graphicID, false);
        // Posted on the fragment's handler, so the graphic is shown again 200 ms later even if
        // another row is tapped first.
        handler.postDelayed(() -> _graphicsLayer.setGraphicVisible(graphicID, true), 200);
    }

    public void Clear() {
        _arrayAdapter.clear();
        // This also runs onEndHighlightSelector when it is set.
        DisableHighlighting();
        _countText.setText(String.valueOf(_arrayAdapter.getCount()));

        // Always true right after clear, so the "none" label is shown.
        if(_arrayAdapter.getCount() == 0){
            _noneLabel.setVisibility(View.VISIBLE);
        }

        // Removes every graphic on the layer, not only those this list added.
        _graphicsLayer.removeAll();
    }

}
