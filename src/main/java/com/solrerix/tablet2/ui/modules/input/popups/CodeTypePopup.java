/*
 * Shows a dialog listing coded values (a code and its type text) that the user can filter, sort
 * and pick one from, and reports the pick to a registered handler. The static Show builds the
 * popup. The constructor inflates the layout and wires the listeners. It then either loads rows
 * from the offline repositories or first fetches server version info, which decides whether the
 * count endpoint and server paging are used. Online list fetches go through Refresh, which uses
 * _task and _refreshPending to hold a request made while one is running and replay it afterwards.
 * Fetched rows land in _data, and Bind filters, sorts and shows them. The show-all box chooses
 * between the full and the category-filtered data path; offline, the category filter is applied
 * locally.
 */
package com.solrerix.tablet2.ui.modules.input.popups;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SearchView;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.CustomListAdapter;
import com.solrerix.android.core.ui.DataPager;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IFuncT;
import com.solrerix.core.ISelect;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.lookups.CategoryCodedRelate;
import com.solrerix.rest.lookups.CategoryCodedRelateProvider;
import com.solrerix.rest.lookups.CodedValue;
import com.solrerix.rest.lookups.CodedValueProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataURL;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;

/*
    fullDataPath : One without the category relate filter
    filtered : One WITH the category relate filter
    show all checked would use the full list
    otherwise use the filtered list
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CodeTypePopup {
    /**
     * Filled by AndroidHelperMethods.RoboInject in the constructor, which runs before any fetch,
     * so they must not be touched before that call.
     */
    @Inject FeedbackService _feedback;
    @Inject LoggingService _logging;
    @Inject SessionVariablesProvider _sessionVars;
    @Inject CodedValueProvider _codedValueFactory;
    @Inject CategoryCodedRelateProvider _relateProvider;
    @Inject OfflineCodedValueRepository _offlineCodedValueRepo;
    @Inject OfflineDataURLRepository _offlineURLRepo;
    @Inject RESTVersionProvider _restVersionProvider;

    View _rootLayout;
    ListView _list;
    RelativeLayout _dialog_view_bottombar;
    TextView _dataCountLabel;
	SearchView _filter;
    AlertDialog _alertDialog;
    RadioButton _orderByCode;
    TextView _norecords;
    TextView _noFilteredRecords;
    LoadingIndicator _loading;
    CheckBox _showAllCheckBox;
    /**
     * The online list fetch in flight: non-null from FetchCodeValues until its resultReceived
     * runs, and read by Refresh to hold new requests.
     */
    RESTTask<ArrayList<CodedValue>> _task;
    /**
     * Set by Refresh when a list fetch is already running; the running fetch's resultReceived
     * clears it and fetches again.
     */
    boolean _refreshPending;
    /**
     * Page size is 50; FetchCodeValues sets this field to null when the server has no count
     * endpoint.
     */
    DataPager _pager;

	private String _property;
	private Context _context;
    private String _fullDataPath;
    private String _filteredDataPath;
    private String _headerText;
    private String _selectedCode;
    private boolean _isNumericCode,_useOfflineData,_canShowAll;
    private int _moduleID;

    /**
     * Last unfiltered rows from a fetch; null means Bind returns early, so clearing it keeps a
     * stale list from being rebound until new rows arrive.
     */
    ArrayList<CodedValue> _data;
    Button _clearButton;
    /**
     * Total row count from the count endpoint; stays null until the first count returns, and Bind
     * only sets up the pager once it is set.
     */
    Integer _count;
    CodedValue _selectedItem;

    /**
     * Stays null in offline mode and until GetVersionInfo succeeds, so the listeners check it
     * before reading it.
     */
    VersionInfo _versionInfo;


    /**
     * Stores the settings, injects dependencies, builds the views and starts the first load; the
     * dialog itself is shown later by Show.
     */
    private CodeTypePopup(Context context, String fullDataPath, String
            headerText, String selectedCode, boolean isNumericCode, boolean useOfflineData, String property, int moduleID, boolean canShowAll, String filteredDataPath)
    {
		_property = property;
        _context = context;
		_fullDataPath = fullDataPath;
		_filteredDataPath = filteredDataPath;
		// With no filtered path, both states of the show-all box fetch the same path.
		if (_filteredDataPath == null)
			_filteredDataPath = fullDataPath;
        _headerText = headerText;
        _selectedCode = selectedCode;
        _isNumericCode = isNumericCode;
        _useOfflineData = useOfflineData;
        _moduleID = moduleID;
        _canShowAll = canShowAll;
		// Must run before the fetch below, whose tasks use the injected providers and
		// repositories.
		AndroidHelperMethods.RoboInject(context, this);
        Initialize();
		// Offline loading needs no version info; online, BeginDataFetch reads _versionInfo, so it
		// has to wait for GetVersionInfo.
		if (_useOfflineData)
			BeginOfflineDataFetch();
		else
			GetVersionInfo();
    }

	private void Initialize(){
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = inflater.inflate(R.layout.dialog_lookup, null);
		_list = (ListView) _rootLayout.findViewById(R.id.workflowlookup_list);
		_filter = (SearchView) _rootLayout.findViewById(R.id.workflowlookup_filter);
		_orderByCode = (RadioButton) _rootLayout.findViewById(R.id.workflowlookup_sortByCode);
		_loading = (LoadingIndicator) _rootLayout.findViewById(R.id.workflowlookup_loading);
        _pager = (DataPager) _rootLayout.findViewById(R.id.workflowlookup_datapager);
        // This 50 matches the 50 hard-coded in SetupPager; changing one means changing the other.
        _pager.setPageSize(50);
        // A page change fetches again; online this goes through BeginDataFetch, so the count is
        // re-requested along with the page.
        _pager.setOnRefreshNeededListener(pager -> { if (_useOfflineData)
                                                            FetchCodeValuesFromOfflineData();
                                                       else
                                                            BeginDataFetch(); });
        _dialog_view_bottombar = (RelativeLayout) _rootLayout.findViewById(R.id.dialog_view_bottombar);
        _dataCountLabel = (TextView) _rootLayout.findViewById(R.id.dialog_view_recordcount);
        // Offline rows are all loaded at once from the repository, so there is nothing to page.
        if (_useOfflineData)
            HidePaging();

		TextView title = (TextView) _rootLayout.findViewById(R.id.workflowlookup_title);
		title.setText(_headerText);
		_norecords = (TextView) _rootLayout.findViewById(R.id.workflowlookup_norecords);
        _noFilteredRecords = (TextView) _rootLayout.findViewById(R.id.workflowlookup_nofilteredrecords);
        _clearButton = (Button) _rootLayout.findViewById(R.id.workflowlookup_clear);
        // Must come before SetupShowAllCheckBox, which reads the clear button's visibility to
        // decide whether to move it.
        SetupClearButton();
		_showAllCheckBox = (CheckBox) _rootLayout.findViewById(R.id.show_all_checkbox);
        SetupShowAllCheckBox();
        _filter.setOnQueryTextListener(filter_textChanged);
		_orderByCode.setOnCheckedChangeListener(radioButton_changed);
		_list.setOnItemClickListener(list_itemClicked);
        // Shown until the first result handler hides it.
        _loading.setVisibility(View.VISIBLE);
    }

    private void GetVersionInfo(){
        new RESTTask<VersionInfo>(_context) {
            @Override
            protected RESTCallResult<VersionInfo> Get() throws Exception {
                return _restVersionProvider.Get(true);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> result) {
                // A failed call or an unsuccessful result ends the load here; only a thrown error
                // is logged, since an unsuccessful result carries no exception.
                if (result.Error != null || !result.Value.isSuccess()){
                    _loading.setVisibility(View.INVISIBLE);
                    _feedback.InformUser("There was an error fetching version info. See " + "log for details.");
                    if (result.Error != null)
                        _logging.Log("Module Form", "Fetching Version Info", result.Error);
                    return;
                }
                _versionInfo = result.Value.Content;
                // Without the count endpoint, the pager and count label are hidden and the list is
                // fetched unpaged.
                if (!_versionInfo.SupportsCountEndPointForCodeTypes())
                    HidePaging();
                BeginDataFetch();
            }
        }.executeInParallel();
    }

    /**
     * INVISIBLE rather than GONE, so these views keep their space in the layout.
     */
    private void HidePaging(){
        _pager.setVisibility(View.INVISIBLE);
        _dataCountLabel.setVisibility(View.INVISIBLE);
        _dialog_view_bottombar.setVisibility(View.INVISIBLE);
    }

	/**
	 * Offline never sets _task, so the Refresh guard does not hold this and it goes straight to
	 * the repository fetch.
	 */
	private void BeginOfflineDataFetch(){
        Refresh();
    }

    private void SetupClearButton() {
        // With no current selection there is nothing to clear, so the button is removed from the
        // layout.
        if (TextUtils.isEmpty(_selectedCode)){
            _clearButton.setVisibility(View.GONE);
            return;
        }
       _clearButton.setText("Clear " + _headerText);
        // Reports null to the handler to mean the selection was cleared, then closes the dialog.
        _clearButton.setOnClickListener(view -> {
            if (_handler != null)
                _handler.ItemSelected(null);
            _alertDialog.dismiss();
        });
    }

    private void SetupShowAllCheckBox(){
        // When show-all is not allowed the box is hidden, and a visible clear button is aligned to
        // the parent's left edge.
        if (!_canShowAll){
            _showAllCheckBox.setVisibility(View.INVISIBLE);
            if (_clearButton.getVisibility() != View.GONE){
                RelativeLayout.LayoutParams params = (LayoutParams) _clearButton.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            return;
        }
        // Toggling drops the current rows so the old list is not rebound while the other data path
        // loads.
        _showAllCheckBox.setOnCheckedChangeListener((view, checked) -> {
            _data = null;
            // Online before version info arrives, the toggle does nothing more; the version
            // callback's fetch reads the box's state when it runs.
            if (!_useOfflineData && _versionInfo == null)
                return;
            // Without the count endpoint there is no count to renew, so only the list is fetched;
            // otherwise paging restarts at page one and both count and list are fetched.
            if (_useOfflineData || !_versionInfo.SupportsCountEndPointForCodeTypes())
                Refresh();
            else {
                _pager.setPageNumber(1);
                BeginDataFetch();
            }
        });
    }

	/**
	 * Sets _alertDialog, which the clear button and row clicks dismiss; the static Show calls this
	 * right after construction.
	 */
	private void Show(){
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setView(_rootLayout);
		_alertDialog = builder.create();
		_alertDialog.show();
	}

	/**
	 * Only the online list fetch sets _task, so this guard only holds online requests and never
	 * blocks the offline fetch. A request made while one is running is held; when the running task
	 * returns, its rows are dropped and the list is fetched again with the current settings. The
	 * loading indicator is shown even when the call is held.
	 */
	private void Refresh(){ _loading.setVisibility(View.VISIBLE);
		if (_task != null) {
			_refreshPending = true;
			return;
		}

		if (_useOfflineData)
			FetchCodeValuesFromOfflineData();
		else
			FetchCodeValues();
	}

    /**
     * Calls Refresh directly only when already on page one; otherwise it only sets the page
     * number, so the re-fetch depends on the pager's refresh listener wired in Initialize.
     */
    private void RefreshAndGoBackToPageOne(){
        if (_pager.getPageNumber()!= 1)
            _pager.setPageNumber(1);
        else
            Refresh();
    }

    /**
     * Reads _versionInfo without a null check, so every caller reaches it only after version info
     * has arrived.
     */
    private void BeginDataFetch(){
        if (_versionInfo.SupportsCountEndPointForCodeTypes()){
            FetchDataCount();
        }
        // When counts are supported, the count request runs in parallel and calls Refresh again
        // when it returns. If the list fetch started here is still running at that point, the
        // _task guard holds the second call until it returns.
        Refresh();
    }
    private void FetchDataCount(){
        new RESTTask<Integer>(_context) {
            @Override
            protected RESTCallResult<Integer> Get() throws Exception {
                // Uses the same path choice and query as FetchCodeValues, so the count matches the
                // list it pages.
                String datapath = _showAllCheckBox.isChecked() ? _fullDataPath : _filteredDataPath;
                // The search text is URL-encoded before it is sent.
                return _codedValueFactory.GetCount(datapath, HelperMethods.EncodeURLUnsafeCharacters(_filter.getQuery().toString()));
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<Integer>> result) {
                // The loading indicator is hidden here even if the list fetch is still running.
                _loading.setVisibility(View.INVISIBLE);
                if (result.Error != null){
                    _feedback.InformUser("There was an error fetching code type values count. See " + "log for details.");
                    _logging.Log("Module Form", "Fetching Code Type Count", result.Error);
                    return;
                }
                _count = result.Value.Content;
                // Fetching the list again makes Bind run with the new _count. If the first list
                // fetch is still running, the Refresh guard holds this call and replays it.
                Refresh();
            }
        }.executeInParallel();
    }

    /**
     * For example, a count of 120 gives ceil(120 / 50) = 3 pages, while a count of 50 or less
     * hides the pager; the label shows the count either way.
     */
    private void SetupPager(int count){
        if (count <= 50)
            _pager.setVisibility(View.GONE);
        else {
            _pager.setVisibility(View.VISIBLE);
            _pager.setMaxPages((int)Math.ceil((double) count /50));
        }

        _dataCountLabel.setText("Records: " + String.valueOf(count));
    }

	private void FetchCodeValuesFromOfflineData(){
        _loading.setVisibility(View.VISIBLE);
		FetchTask<ArrayList<CodedValue>> t = new FetchTask<ArrayList<CodedValue>>(_context) {
			@Override
			protected ArrayList<CodedValue> Get() throws Exception { OfflineDataURL url = _offlineURLRepo.GetFor(_fullDataPath);
                                                                     if (url == null)
                                                                         throw new RuntimeException("not offline URL for '" + _fullDataPath + "'");
                                                                     // Copied into a new list, so the filtering below
                                                                     // builds its own result.
                                                                     ArrayList<CodedValue> allData = new ArrayList<>(_offlineCodedValueRepo.GetFor(url.ID));
                                                                     // The category filter applies only when this module
                                                                     // and property depend on the category and show-all
                                                                     // is unchecked.
                                                                     if (HasCategoryDependence() && !_showAllCheckBox.isChecked()) {
                                                                         String category = _sessionVars.getCategoryCode();
                                                                         CategoryCodedRelate relate = _relateProvider.GetRelatesFor(category);
                                                                         // With no relates for the session's category, the
                                                                         // unfiltered list is returned.
                                                                         if (relate == null)
                                                                             return allData;
                                                                         else
                                                                             return GetCodeTypesFor(relate, allData);
                                                                     } else return allData;
			}

			@Override
			protected void resultReceived(FetchTaskResult<ArrayList<CodedValue>> result) {
                _loading.setVisibility(View.INVISIBLE);
				if (result.Error != null){
					_feedback.InformUser("There was a problem fetching the Code Values. See log for " +
							"details.");
					_logging.Log("Module Form" , "Get Offline Code Values", result.Error);
					return;
				}
				_data  = result.Value;
				Bind();
			}
		};

		t.executeInParallel();
	}

    /**
     * Keeps only values whose code appears in the related list; for example, related codes [A, C]
     * and data codes A, B and C give A and C.
     */
    private ArrayList<CodedValue> GetCodeTypesFor(CategoryCodedRelate relate, ArrayList<CodedValue> allData){
        final ArrayList<String> codes = GetCodesForCurrentProperty(relate);
        return Linq.Where(allData, codedValue -> codes.contains(codedValue.CodeValue));
    }

    /**
     * Maps the module and property (compared ignoring case) to one of the relate's code lists. Its
     * callers are gated by HasCategoryDependence, which accepts exactly these combinations, so the
     * two must be changed together.
     */
    private ArrayList<String> GetCodesForCurrentProperty(CategoryCodedRelate relate) {
        if (_moduleID == 48){
            if (_property.equalsIgnoreCase("ProblemCode"))
                return relate.RelatedProblemCodes;
            else if (_property.equalsIgnoreCase("MainTaskCode"))
                return relate.RelatedMainTaskCodes;
            else if (_property.equalsIgnoreCase("CauseCode"))
                return relate.RelatedCauseCodes;
            else if (_property.equalsIgnoreCase("AssignedCrewCode"))
                return relate.RelatedCrewCodes;
            else if (_property.equalsIgnoreCase("SupervisorCode"))
                return relate.RelatedSupervisorCodes;
            else if (_property.equalsIgnoreCase("LeadWorkerCode"))
                return relate.RelatedLeadworkerCodes;
            else if (_property.equalsIgnoreCase("AssignedByCode"))
                return relate.RelatedAssignedByCodes;
        }
        if (_moduleID == 12){
            if (_property.equalsIgnoreCase("TaskCode"))
                return relate.RelatedSubTaskCodes;
            else if (_property.equalsIgnoreCase("TaskCrewCode"))
                return relate.RelatedCrewCodes;
            else if (_property.equalsIgnoreCase("TaskSupervisorCode"))
                return relate.RelatedSupervisorCodes;
        }
        if (_property.equalsIgnoreCase("ResourceCode")){
            switch (_moduleID) {
                case 26:
                    return relate.RelatedEmployeeCodes;
                case 27:
                    return relate.RelatedMaterialCodes;
                case 28:
                    return relate.RelatedFluidCodes;
                case 29:
                    return relate.RelatedEquipmentCodes;
                case 30:
                    return relate.RelatedContractorCodes;
            }
        }
        // Reached only by a module and property pair not listed above.
        throw new RuntimeException("Not Supported");
    }

    /**
     * For example, module 27 with property "resourcecode" gives true, while module 31 with any
     * property gives false.
     */
    private boolean HasCategoryDependence() {
        if (_moduleID == 48)
            return _property.equalsIgnoreCase("ProblemCode") ||
                    _property.equalsIgnoreCase("MainTaskCode") ||
                    _property.equalsIgnoreCase("CauseCode") ||
                    _property.equalsIgnoreCase("AssignedCrewCode") ||
                    _property.equalsIgnoreCase("SupervisorCode") ||
                    _property.equalsIgnoreCase("LeadWorkerCode")||
                    _property.equalsIgnoreCase("AssignedByCode");
        if (_moduleID == 12){
            return _property.equalsIgnoreCase("TaskCode") ||
                    _property.equalsIgnoreCase("TaskCrewCode") ||
                    _property.equalsIgnoreCase("TaskSupervisorCode");
        }
        //If any of the resource base classes...
        if (26 <= _moduleID && _moduleID  <= 30) {
            return _property.equalsIgnoreCase("ResourceCode");
        }
        return false;
    }

    private void FetchCodeValues(){
		// Assigned before executeInParallel, so a Refresh that arrives while the fetch runs sees
		// it and is held.
		_task = new RESTTask<ArrayList<CodedValue>>(_context) {
            @Override
            protected RESTCallResult<ArrayList<CodedValue>> Get() throws Exception {
                // The box, sort choice and query are read when the task runs, so a replayed
                // refresh uses the settings current at that moment.
                String datapath = _showAllCheckBox.isChecked() ? _fullDataPath : _filteredDataPath;
                // True when sorting by type, false when sorting by code.
                boolean codeTypeDesc = !_orderByCode.isChecked();
                //the pager tells us what items to take out....but if this backend doesnt support the count end point, the pager would be null
                if (!_versionInfo.SupportsCountEndPointForCodeTypes())
                    _pager = null;
                return _codedValueFactory.GetFor(datapath, _pager, HelperMethods.EncodeURLUnsafeCharacters(_filter.getQuery().toString()), codeTypeDesc);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<CodedValue>>> result) {
                // Cleared first so the Refresh below is not held by this finished task.
                _task = null;
                // A request arrived while this fetch ran, so its rows are dropped and the list is
                // fetched again with the current settings.
                if (_refreshPending){
                    _refreshPending = false;
                    Refresh();
                    return;
                }
                _loading.setVisibility(View.INVISIBLE);
                if (result.Error != null){
                    _feedback.InformUser("There was an error fetching code type values. See " + "log for details.");
                    _logging.Log("Module Form", "Fetching Code Type", result.Error);
                    return;
                }
                // An unsuccessful result has no exception, so it is reported to the user but not
                // logged.
                if (!result.Value.isSuccess()){
                    _feedback.InformUser("There was an error fetching code type values. See " + "log for details.");
                    return;
                }
                _data  = result.Value.Content;
                Bind();
            }
		};
		_task.executeInParallel();
	}

    /**
     * Numeric codes compare as integers, so "9" sorts before "10", where string order would put
     * "10" first. Every code must then parse as an int, or Integer.parseInt throws
     * NumberFormatException.
     */
    ISelect sortByCode = new ISelect<CodedValue, Comparable>() {
        @Override
        public Comparable Select(CodedValue item) {
            if (_isNumericCode)
                return Integer.parseInt(item.CodeValue);
            else return item.CodeValue.toLowerCase();

        }
    };

    /**
     * Lowercased so the sort ignores case; every row needs a non-null TypeValue.
     */
    ISelect sortByType = new ISelect<CodedValue, Comparable>() {
        @Override
        public Comparable Select(CodedValue item) {
            return item.TypeValue.toLowerCase();
        }
    };

    private void Bind(){
        // Before any rows arrive, the current adapter is left as it is.
        if (_data == null)
            return;
		final String q = _filter.getQuery().toString().toLowerCase();

		// Rows with a null or empty code are always dropped. With a query, a row stays when its
		// code or type contains it, ignoring case: the query "pu" matches code "PUMP" or type
		// "Pump repair".
		ArrayList<CodedValue> data = Linq.Where(_data, codedValue -> {
            if (codedValue.CodeValue == null || codedValue.CodeValue.isEmpty())
                return false;
            else {
                boolean hasFilter = true;
                if ((q != null) && (!q.isEmpty()))
                    hasFilter = ((codedValue.CodeValue != null) && (!codedValue.CodeValue.isEmpty()) && (codedValue.CodeValue.toLowerCase().contains(q))) ||
                    codedValue.TypeValue.toLowerCase().contains(q);
                return hasFilter;
            }});

        // The radio button picks the sort key each time Bind runs, so switching it only needs a
        // rebind.
        if (_orderByCode.isChecked())
            Linq.Sort(data, sortByCode);
        else {
            Linq.Sort(data, sortByType);
        }

        // An empty result with a query shows the filter message in place of the general no-records
        // text.
        if (data.size() == 0){
            if (!_filter.getQuery().toString().isEmpty()){
                _norecords.setVisibility(View.GONE);
                _noFilteredRecords.setText("No records for filter '" + _filter.getQuery() + "'");
                _noFilteredRecords.setVisibility(View.VISIBLE);
            }
            else
                _norecords.setVisibility(View.VISIBLE);
        }
        else {
            _norecords.setVisibility(View.GONE);
            _noFilteredRecords.setVisibility(View.GONE);
        }

        // Set up only online with count support, and only once a count has arrived.
        if (!_useOfflineData && _versionInfo.SupportsCountEndPointForCodeTypes()) {
            if (_count != null)
                SetupPager(_count);
        }

		// A new adapter is built on every Bind from the filtered, sorted rows.
		CustomListAdapter<CodedValue> adapter = new CustomListAdapter<CodedValue>(_context, data) {
			@Override
			public View GetFreshView() {
				RelativeLayout layout = new RelativeLayout(_context);
				TextView code = new TextView(_context);
                // The fixed ids 69 and 70 let the RIGHT_OF rules place the divider after the code
                // and the type after the divider; BindView finds the views by tag.
                code.setId(69);
				code.setTag("code");
                code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
				layout.addView(code);
				TextView divider = new TextView(_context);
                RelativeLayout.LayoutParams dividerRelativeParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                dividerRelativeParam.addRule(RelativeLayout.RIGHT_OF,code.getId());
                divider.setId(70);
                divider.setText(" - ");
                divider.setTag("divider");
                divider.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);
				layout.addView(divider, dividerRelativeParam);
				TextView type = new TextView(_context);
                RelativeLayout.LayoutParams typeRelativeParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                typeRelativeParam.addRule(RelativeLayout.RIGHT_OF,divider.getId());
				type.setTag("type");
                type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
				layout.addView(type, typeRelativeParam);

				return layout;
			}

			@Override
			public void BindView(View view, int index, CodedValue item) {
				TextView code = (TextView) view.findViewWithTag("code");
                TextView divider = (TextView) view.findViewWithTag("divider");
				TextView type = (TextView) view.findViewWithTag("type");
				code.setText(item.CodeValue);
                if(item.CodeValue == null)
                    divider.setVisibility(View.INVISIBLE);
                else
                    divider.setVisibility(View.VISIBLE);
				type.setText(item.TypeValue);
			}

			@Override
			public void MarkSelection(View view, int index, CodedValue item, boolean selected) {
				if (selected){
					// Highlight color for the selected row; other rows are set to white.
					view.setBackgroundColor(Color.rgb(242, 223, 180));
				}
				else {
					view.setBackgroundColor(_context.getResources().getColor(android.R.color.white));
				}
			}
		};
		_list.setAdapter(adapter);

        // Marks rows whose code equals the incoming code exactly, with case counting.
        if (_selectedCode != null){
            // we've got to set the selected code, if possible
            CustomListAdapter<CodedValue> listAdapter =
                    (CustomListAdapter<CodedValue>) _list.getAdapter();
            listAdapter.setSelection((IFuncT<CodedValue, Boolean>) selectedItem -> (selectedItem.CodeValue != null)
                    && (selectedItem.CodeValue.equals(_selectedCode)));
        }
	}

	/**
	 * Online with counts, the order changes on the server, so paging restarts at page one; Bind
	 * then re-sorts the rows already held right away.
	 */
	CompoundButton.OnCheckedChangeListener radioButton_changed = (buttonView, isChecked) -> { if (!_useOfflineData && _versionInfo != null && _versionInfo.SupportsCountEndPointForCodeTypes())
                                                                                                                 RefreshAndGoBackToPageOne();
                                                                                                             Bind(); };

    android.widget.SearchView.OnQueryTextListener filter_textChanged = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Offline, submit reloads from the repository, and Bind applies the query to the new
            // rows.
            if (_useOfflineData) {
                BeginOfflineDataFetch();
                return true;
            }
            // Online before version info arrives, submit is ignored.
            if (_versionInfo == null)
                return true;
            // With counts, filtering happens on the server: the keyboard is hidden, rows are
            // dropped, paging restarts at page one, and the count and list are fetched again.
            if (_versionInfo.SupportsCountEndPointForCodeTypes()){
                InputMethodManager imm = (InputMethodManager)_context.getSystemService(_context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_filter.getRootView().getWindowToken(), 0);
                _data = null;
                RefreshAndGoBackToPageOne();
                BeginDataFetch();
                return true;
            }
            else {
                // Without counts, the whole list is already held, so the query is applied locally
                // by Bind.
                Bind();
                return true;
            }
    }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Only clearing the text acts at once; other text waits for submit.
            if (newText == null){
                return true;
            }
            else if (newText.isEmpty()){
                // An emptied query rebinds locally unless the server has counts, in which case the
                // unfiltered count and list are fetched again.
                if (_useOfflineData || _versionInfo == null || !_versionInfo.SupportsCountEndPointForCodeTypes())
                    Bind();
                else
                    BeginDataFetch();
            }
            return true;
        }
    };

	AdapterView.OnItemClickListener list_itemClicked = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			// The adapter holds the filtered, sorted rows, so the click position maps straight to
			// a row.
			CustomListAdapter<CodedValue> adapter = (CustomListAdapter<CodedValue>)parent.getAdapter();
            _selectedItem = (CodedValue) adapter.getItem(position);
            if (_handler != null) {
                // A row with a null code is reported as null, the same value the clear button
                // sends.
                if (_selectedItem.CodeValue == null){
                    _handler.ItemSelected(null);
                }
                else {
                    _handler.ItemSelected(_selectedItem);
                }
            }
            _alertDialog.dismiss();
		}
	};

	/**
	 * Optional; when it is null, picking a row or pressing Clear only closes the dialog.
	 */
	IPopupSelectionHandler<CodedValue> _handler;

	/**
	 * _handler is read at click time, so it can be set after Show has returned.
	 */
	public void setOnSelectionHandler(IPopupSelectionHandler<CodedValue> handler){
		_handler = handler;
	}		
	
	/**
	 * Builds and shows the popup, then returns it so the caller can register a selection handler.
	 */
	public static CodeTypePopup Show(Context context, String fullDataPath, String headerText, String selectedCode, boolean isNumericCode, boolean useOfflineData, String property, int moduleID, boolean canShowAll, String filteredDataPath) {
		CodeTypePopup codedValues = new CodeTypePopup(context, fullDataPath, headerText, selectedCode, isNumericCode, useOfflineData, property, moduleID, canShowAll, filteredDataPath);
		codedValues.Show();
        return codedValues;
	}
}
