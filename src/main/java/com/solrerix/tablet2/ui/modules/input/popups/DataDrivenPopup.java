/*
 * Shows a lookup dialog that lists rows of string columns and lets the user filter, sort and page
 * them. When a row is tapped, the value in one chosen column of that row is passed to a selection
 * handler. The static Show builds the popup: the constructor injects dependencies and wires the
 * views, then fetches column headers either from the offline header repository or from the REST
 * lookup provider. Once headers arrive, Refresh loads rows, offline through OfflineLookupTask
 * (which filters and sorts locally) or online through a paged fetch that sends the filter, pager
 * and sort to the provider, and Bind puts them in the list. Refresh does nothing until headers are
 * set, because the column count and the value column come from them.
 */
package com.solrerix.tablet2.ui.modules.input.popups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.ui.CustomListAdapter;
import com.solrerix.android.core.ui.DataPager;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.android.core.ui.NameValueView;
import com.solrerix.core.business.IJSONSelfSerialize;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.lookups.DataDrivenLookupProvider;
import com.solrerix.rest.lookups.HeaderInformation;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.concurrency.PagedBusinessFetchTask;
import com.solrerix.tablet2.concurrency.PagedCollectionResult;
import com.solrerix.tablet2.repositories.OfflineFieldValidValueRepository;
import com.solrerix.tablet2.repositories.OfflineHeaderRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineField;
import com.solrerix.tablet2.repositories.dataobjects.OfflineHeaderInformation;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.SortDirection;
import com.solrerix.tablet2.ui.modules.SortPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class DataDrivenPopup {
    /**
     * The injected fields are filled by RoboInject in the constructor, which must run before
     * Initialize reads _activity.
     */
    @Inject
    DataDrivenLookupProvider _dataProvider;
    @Inject
    Activity _activity;
    @Inject
    FeedbackService _feedback;
    @Inject
    LoggingService _logging;
    @Inject
    OfflineHeaderRepository _headerRepo;
    @Inject
    OfflineFieldValidValueRepository _offlineValueRepo;

    View _rootLayout;
    /**
     * Receives the value column of the tapped row, or null when the Clear button is used.
     */
    IPopupSelectionHandler<String> _handler;
    AlertDialog _alertDialog;
    ListView _list;
    SearchView _filter;
    LoadingIndicator _loading;
    private DataPager _pager;
    private Button _clearButton;
    TextView _norecords;
    TextView _noFilteredRecords;
    /**
     * Each row holds cell values in header order. It is replaced on every load, both here and by
     * OfflineLookupTask.
     */
    ArrayList<ArrayList<String>> _data;
    ArrayList<String> _headers;
    /**
     * Index into _headers chosen in the sort popup. Null means no sort has been picked.
     */
    Integer _sortByHeaderIndex;
    /**
     * Holds SortDirection.toString() of the last choice. The offline path treats null or "asc"
     * (any case) as ascending.
     */
    String _sortDirection;
    /**
     * Only offline lookups are kept here, so that a newer one can cancel one still running.
     */
    private FetchTask lookupTask;


    FormFieldDetail _fieldDetail;

    private String _headerText;
    private String _selectedValue;
    private IJSONSelfSerialize _moduleBusinessObject;
    /**
     * Picks the offline repositories over the REST provider, and hides the pager because offline
     * rows are loaded in one go.
     */
    private boolean _useOfflineData;

    public void setOnSelectionHandler(IPopupSelectionHandler<String> handler) {
        _handler = handler;
    }

    /**
     * Column whose cell is reported on selection and compared with _selectedValue. It is set from
     * the header information.
     */
    private int _propertyIndex;

    /**
     * Private; callers go through the static Show. Injection must come before Initialize (which
     * uses _activity), and Initialize must come before GetHeaders (which uses _loading).
     */
    private DataDrivenPopup(Context context, FormFieldDetail fieldDetail, String headerText, String selectedValue, IJSONSelfSerialize moduleBusinessObject, boolean useOfflineData) {
        _fieldDetail = fieldDetail;
        _headerText = headerText;
        _selectedValue = selectedValue;
        _moduleBusinessObject = moduleBusinessObject;
        _useOfflineData = useOfflineData;

        AndroidHelperMethods.RoboInject(context, this);
        Initialize();
        GetHeaders();
    }


    /**
     * Finds the views in the inflated layout and attaches the listeners. The loading indicator is
     * shown until a load finishes.
     */
    private void Initialize() {
        LayoutInflater inflater = ((LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        _rootLayout = inflater.inflate(R.layout.dialog_datadrivenlookup, null);
        _list = (ListView) _rootLayout.findViewById(R.id.workflowlookup_list);
        _filter = (SearchView) _rootLayout.findViewById(R.id.workflowlookup_filter);
        _loading = (LoadingIndicator) _rootLayout.findViewById(R.id.workflowlookup_loading);
        _pager = (DataPager) _rootLayout.findViewById(R.id.workflowlookup_datapager);
        _clearButton = (Button) _rootLayout.findViewById(R.id.workflowlookup_clear);


        // Must follow the findViewById calls above, since it reads _clearButton.
        SetupClearButton();

        if (_useOfflineData) {
            _pager.setVisibility(View.GONE);
        }

        ImageButton sortButton = (ImageButton) _rootLayout.findViewById(R.id.workflowlookup_sort);
        sortButton.setOnClickListener(sort_clicked);

        TextView title = (TextView) _rootLayout.findViewById(R.id.workflowlookup_title);
        title.setText(_headerText);

        _norecords = (TextView) _rootLayout.findViewById(R.id.workflowlookup_norecords);
        _noFilteredRecords = (TextView) _rootLayout.findViewById(R.id.workflowlookup_nofilteredrecords);

        _pager.setOnRefreshNeededListener(pager_RefreshNeeded);
        // Page size used by the online provider calls. The offline path ignores the pager.
        _pager.setPageSize(50);
        _filter.setOnQueryTextListener(_filter_textChanged);
        _list.setOnItemClickListener(list_itemClicked);
        _loading.setVisibility(View.VISIBLE);
    }

    /**
     * The Clear button appears only when a value was preselected. For example, a header "Customer"
     * gives the label "Clear Customer". Pressing it reports null to the handler and closes the
     * dialog.
     */
    private void SetupClearButton() {
        if (TextUtils.isEmpty(_selectedValue))
            _clearButton.setVisibility(View.GONE);
        else {
            _clearButton.setText("Clear " + _headerText);
            _clearButton.setOnClickListener(view -> {
                 if (_handler != null) {
                     _handler.ItemSelected(null);
                 }
                 // _alertDialog is assigned by Show, which the static Show calls right after
                 // construction, so it exists before the button can be pressed.
                 _alertDialog.dismiss();
            });
        }
    }

    private void Show() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
        dialogBuilder.setView(_rootLayout);
        _alertDialog = dialogBuilder.create();
        _alertDialog.show();
        // The window is sized after show(), from the width and height in the root layout's layout
        // params.
        _alertDialog.getWindow().setLayout(_rootLayout.getLayoutParams().width, _rootLayout.getLayoutParams().height);
    }

    /**
     * Takes the tapped row from the adapter, reports its cell at _propertyIndex, then closes the
     * dialog.
     */
    AdapterView.OnItemClickListener list_itemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CustomListAdapter<ArrayList<String>> adapter = (CustomListAdapter<ArrayList<String>>) parent.getAdapter();
            _selectedItem = (ArrayList<String>) adapter.getItem(position);
            if (_handler != null) {
                _handler.ItemSelected(_selectedItem.get(_propertyIndex));
            }
            _alertDialog.dismiss();
        }
    };

    /**
     * A page change reloads the list with the current filter and sort.
     */
    DataPager.OnRefreshNeededListener pager_RefreshNeeded = new DataPager.OnRefreshNeededListener() {
        @Override
        public void onRefreshNeeded(DataPager pager) {
            Refresh();
        }
    };

    /**
     * Stores the chosen column and direction, then reloads. The pager page is left as it is.
     */
    SortPopup.ISortSelectedHandler<Integer> sortOption_selected = new SortPopup.ISortSelectedHandler<Integer>() {
        @Override
        public void SortSelected(Integer sortBy, SortDirection sortDirection) {
            _sortByHeaderIndex = sortBy;
            _sortDirection = sortDirection.toString();
            Refresh();
        }
    };
    View.OnClickListener sort_clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sorting needs the header names, so clicks are ignored until headers have loaded.
            if (_headers == null)
                return;

            HashMap<Integer, String> dataSortingOptions = new HashMap<>();

            // Options are keyed by column index, so the chosen key can be used directly as the row
            // index offline and as the provider's sort index online.
            for (int i = 0; i < _headers.size(); i++) {
                dataSortingOptions.put(i, _headers.get(i));
            }

            //lets finally launch the pop up sorting options
            SortPopup<Integer> popup = new SortPopup<>(_activity);
            popup.setSortOptions(dataSortingOptions);
            popup.setOnSortSelected(sortOption_selected);
            // Preselects the current sort column, which is null until one has been chosen.
            popup.setSelectedItem(_sortByHeaderIndex);
            popup.Show();
        }
    };


    /**
     * Loads the column names and the value column index, then starts the first data load. Any
     * failure shows a message and stops, so no rows are fetched.
     */
    private void GetHeaders() {
        _loading.setVisibility(View.VISIBLE);
        if (_useOfflineData) {
            new SimpleTask(_activity) {

                @Override
                public void Run() throws Exception {
                    // Offline mode requires _fieldDetail to be an OfflineField; its ID selects the
                    // stored headers.
                    OfflineField field = (OfflineField) _fieldDetail;

                    OfflineHeaderInformation headers = _headerRepo.getHeaderFor(field.ID);
                    _headers = headers.getHeaders();
                    _propertyIndex = headers.getIndexOfHeaderToPullValueFrom();
                }

                @Override
                public void onComplete(Throwable error) {
                    if (error != null) {
                        _loading.setVisibility(View.INVISIBLE);
                        _feedback.InformUser("There was an error fetching offline popup headers. See log for details.");
                        _logging.Log("Module Form", "Fetching Offline Popup Headers", error);
                        return;
                    }
                    // The indicator is left visible here because Refresh keeps it on until the
                    // data load hides it.
                    Refresh();
                }
            }.executeInParallel();
        } else {
            new RESTTask<HeaderInformation>(_activity) {

                @Override
                protected RESTCallResult<HeaderInformation> Get() throws Exception {
                    return _dataProvider.GetHeaders(_fieldDetail, _moduleBusinessObject);
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<HeaderInformation>> result) {
                    // Hidden before the checks so that every outcome clears it. Refresh turns it
                    // back on when loading continues.
                    _loading.setVisibility(View.INVISIBLE);
                    if (result.Error != null) {
                        _feedback.InformUser("There was an error fetching popup headers. See log for details.");
                        _logging.Log("Module Form", "Fetching Popup Headers", result.Error);
                        return;
                    }

                    // A call that completes but reports failure is shown to the user without being
                    // logged.
                    if (!result.Value.isSuccess()) {
                        _feedback.InformUser("There was an error fetching popup headers. See log for details.");
                        return;
                    }

                    _headers = result.Value.Content.getHeaders();
                    _propertyIndex = result.Value.Content.getIndexOfHeaderToPullValueFrom();
                    Refresh();
                }
            }.executeInParallel();
        }
    }

    /**
     * Shared entry point for the first load, page changes, sort changes and filter changes.
     */
    private void Refresh() {
        if (_headers == null)
            return;
        _loading.setVisibility(View.VISIBLE);

        if (_useOfflineData) {
            LoadForOffline();
        } else {
            LoadForOnline();
        }
    }

    /**
     * Cancels a running offline load before starting a new one, so fast typing in the filter does
     * not leave several loads running.
     */
    private void LoadForOffline() {
        //Cancel a lookup still in progress so only one runs at a time
        if (lookupTask != null && lookupTask.isInProgress()) {
            lookupTask.cancel(true);
        }

        lookupTask = new OfflineLookupTask(this, _activity);
        lookupTask.executeInParallel();
    }

    /**
     * Online loads are not tracked or cancelled. Each runs its own item fetch and count fetch
     * using the current pager, filter text and sort.
     */
    private void LoadForOnline() {
        new PagedBusinessFetchTask<ArrayList<String>>(_activity) {
            @Override
            protected RESTCallResult<ArrayList<ArrayList<String>>> GetItems() throws Exception {
                return _dataProvider.GetFor(_fieldDetail.LookupUrl, _moduleBusinessObject, _pager, _filter.getQuery().toString(), _sortByHeaderIndex, _sortDirection);
            }

            @Override
            protected RESTCallResult<Integer> GetCount() throws Exception {
                return _dataProvider.GetCountFor(_fieldDetail.LookupUrl, _moduleBusinessObject, _pager, _filter.getQuery().toString());
            }

            @Override
            protected void resultReceived(PagedCollectionResult<ArrayList<String>> result) {
                _loading.setVisibility(View.INVISIBLE);

                if (result.Error != null) {
                    _feedback.InformUser("There was an error fetching the data set. See log for details.");
                    _logging.Log("Module Form", "Fetching Value Lookup", result.Error);
                    return;
                }

                if (!result.DataResult.isSuccess()) {
                    _feedback.InformUser("There was an error fetching the data set. See log for details.");
                    return;
                }

                if (!result.TotalCountResult.isSuccess()) {
                    _feedback.InformUser("There was an error fetching the size of the data set. See log for details.");
                    return;
                }

                _data = result.DataResult.Content;

                // Chooses the empty-state label. For example, filter "abc" with no rows shows "No
                // records for filter 'abc'". With no filter, the plain no-records label is shown
                // instead.
                if (_data.size() == 0) {
                    if (!_filter.getQuery().toString().isEmpty()) {
                        _norecords.setVisibility(View.GONE);
                        _noFilteredRecords.setText("No records for filter '" + _filter.getQuery() + "'");
                        _noFilteredRecords.setVisibility(View.VISIBLE);
                    } else {
                        _noFilteredRecords.setVisibility(View.GONE);
                        _norecords.setVisibility(View.VISIBLE);
                    }
                } else {
                    _norecords.setVisibility(View.GONE);
                    _noFilteredRecords.setVisibility(View.GONE);
                }

                // The pager's page limit comes from the total count, not from the size of the
                // current page.
                _pager.setMaxPagesVia(result.TotalCountResult.Content);
                Bind();
            }
        }.execute();
    }

    /**
     * Builds a new adapter over _data each time. Every row view is a NameValueView that labels
     * cells with the header names, keyed by column index. It is package-visible so that
     * OfflineLookupTask can call it.
     */
    final void Bind() {
        _list.setAdapter(new CustomListAdapter<ArrayList<String>>(_activity, _data) {
            @Override
            public View GetFreshView() {
                NameValueView nameValueView = new NameValueView(_context);
                // The column count follows the screen width; see getColumnCount.
                nameValueView.setColumnCount(getColumnCount());
                nameValueView.setTextSize(18);
                nameValueView.setPadding(0, 4, 0, 4);
                nameValueView.CreateHeaders(new NameValueView.KeyValueProvider<Integer>() {
                    @Override
                    public HashMap<Integer, String> getValues() {
                        // Keys 0..n-1 line up with the cell indexes used in BindView, so each
                        // value sits under its header.
                        HashMap<Integer, String> headers = new HashMap<>();
                        for (int i = 0; i < _headers.size(); i++) {
                            headers.put(i, _headers.get(i));
                        }
                        return headers;
                    }

                    @Override
                    public ArrayList<Integer> getOrderedKeys() {
                        ArrayList<Integer> keys = new ArrayList<>();
                        for (int i = 0; i < _headers.size(); i++) {
                            keys.add(i);
                        }

                        return keys;
                    }
                });
                return nameValueView;
            }

            @Override
            public void BindView(View resuableView, int position, final ArrayList<String> source) {
                NameValueView view = (NameValueView) resuableView;
                view.ProvideValues(new NameValueView.KeyValueProvider<Integer>() {

                    @Override
                    public HashMap<Integer, String> getValues() {
                        HashMap<Integer, String> values = new HashMap<>();
                        for (int i = 0; i < source.size(); i++) {
                            values.put(i, source.get(i));
                        }
                        return values;
                    }

                    @Override
                    public ArrayList<Integer> getOrderedKeys() {
                        ArrayList<Integer> keys = new ArrayList<>();
                        for (int i = 0; i < source.size(); i++) {
                            keys.add(i);
                        }

                        return keys;
                    }
                }, Color.BLACK);
            }

            @Override
            public void MarkSelection(View view, int position, ArrayList<String> source, boolean selected) {
                if (selected) {
                    // The selected row gets a tan background, and every other row is white.
                    view.setBackgroundColor(Color.rgb(242, 223, 180));
                } else {
                    view.setBackgroundColor(_activity.getResources().getColor(android.R.color.white));
                }
            }
        });
        // The preselected row is matched on its value column, compared with equals against
        // _selectedValue.
        if (_selectedValue != null)
            ((CustomListAdapter<ArrayList<String>>) _list.getAdapter()).setSelection(source -> source.get(_propertyIndex).equals(_selectedValue));
    }

    /**
     * Every keystroke reloads the list, so submit only hides the keyboard.
     */
    SearchView.OnQueryTextListener _filter_textChanged = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_filter.getRootView().getWindowToken(), 0);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Returns to page one, because a new filter can shrink the result below the current
            // page.
            RefreshAndGoBackToPageOne();
            return true;
        }
    };

    private ArrayList<String> _selectedItem;

    private void RefreshAndGoBackToPageOne() {
        // Refresh is called directly only when already on page one. Otherwise only the page number
        // is set to 1.
        if (_pager.getPageNumber() != 1) {
            _pager.setPageNumber(1);
        } else {
            Refresh();
        }
    }

    /**
     * Builds the popup, which starts the header fetch, and opens the dialog. The returned instance
     * lets the caller attach a selection handler.
     */
    public static DataDrivenPopup Show(Context context, FormFieldDetail fieldDetail, String headerText, String selectedValue, IJSONSelfSerialize moduleBusinessObject, boolean useOfflineData) {
        DataDrivenPopup popup = new DataDrivenPopup(context, fieldDetail, headerText, selectedValue, moduleBusinessObject, useOfflineData);
        popup.Show();
        return popup;
    }

    /**
     * Width in scaled pixels picks the layout: at most 400 gives 1 column, over 400 up to 800
     * gives 2, and above that 3. For example, 1280 px at a scaledDensity of 2.0 is 640, which
     * gives 2 columns. scaledDensity includes the user's font scale.
     */
    private short getColumnCount() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        if ((metrics.widthPixels / metrics.scaledDensity) <= 400) {
            return 1;
        }

        //that is anything in between 400 and 800 we want 2 columns
        if ((metrics.widthPixels / metrics.scaledDensity) > 400 && (metrics.widthPixels / metrics.scaledDensity) <= 800) {
            return 2;
        }

        return 3;
    }
}
