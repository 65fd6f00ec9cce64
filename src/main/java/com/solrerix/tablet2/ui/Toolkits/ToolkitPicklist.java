/*
 * Builds a picklist panel for one toolkit input item from an inflated layout: a title header with
 * a selected count, a scrolling table of rows, a pager, a search filter, a sort button, and clear,
 * cancel and finish buttons. The constructor inflates and wires the controls, but the table and
 * header list exist only after PopulatePicklist, so the table-dependent methods need it called
 * first. Filter, sort and pager events act on the current table and reset the pager wherever the
 * page count may change. GetSaveResponse turns the selected rows into the values sent back under
 * the input's name.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TableRow;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.rest.toolkits.HeadersView;
import com.solrerix.rest.toolkits.InputItemView;
import com.solrerix.rest.toolkits.PickListToolUIView;
import com.solrerix.rest.toolkits.ToolkitSaveResponse;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.ui.modules.SortDirection;
import com.solrerix.tablet2.ui.modules.SortPopup;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolkitPicklist {

	private RelativeLayout _myLayoutView;
	private ToolkitPicklistHeader _header;
	private ScrollView _bodyScrollView;
	private ToolkitPicklistTable _currentTable;
	private ToolkitPager _pager;
	private SearchView _filter;
	private Button _clearSelection;
	private Button _cancelSelection;
	private Button _finishSelection;
	private ImageButton _sortButton;
	private ArrayList<String> _headers;
	@Inject
	Activity _activity;
	private int _availableHeight;
	private final Context _context;
	private String _headerToShowUser;
	private String _headerToUseForServer;
	private int _columnCount = 0;
	private KeyValuePair<Integer, SortDirection> _currentSort;
	private boolean _multiSelect = false;
	private final InputItemView _inputItem;
	/**
	 * These run after every ClearSelected, whether it comes from the clear button, a header change
	 * in UpdatePicklistValues or SetCancelSelectionClick.
	 */
	private ArrayList<IAction> _onClearHandlers = new ArrayList<>();

	public ToolkitPicklist(Context context, InputItemView inputItem, int availableHeight) {

		// Injection comes first because InflatePicklist uses the injected activity to get the
		// layout inflater.
		AndroidHelperMethods.RoboInject(context, this);

		_inputItem = inputItem;
		_availableHeight = availableHeight;
		_context = context;
		_multiSelect = inputItem.SupportsMultiSelect;

		InflatePicklist();

		// Required items get an orange title, and CreateTable later adds a required rule to the
		// table.
		if (_inputItem.Required) {
			_header.SetHeaderColor(AndroidHelperMethods.SolrerixOrange);
		}

		_header.SetHeaderText(_inputItem.Label);

		SetupEvents();
	}

    public RelativeLayout GetLayoutItem() {
        return _myLayoutView;
    }
	
	/**
	 * Finds HeaderToPullValueFrom among the headers and falls back to column 0 when no caption
	 * matches; with headers [ID, Name] and "Name", it returns the input's name paired with 1.
	 */
	public KeyValuePair<String, Integer> GetHeaderInformationForServer() {
		int headerIndex = 0;
		
		for (int i = 0; i < _headers.size(); i++) {
			String header = _headers.get(i);
			
			if (_headerToUseForServer.equals(header)) {
				headerIndex = i;
				break;
			}
		}
		
		return new KeyValuePair<String, Integer>(_inputItem.Name, headerIndex);
	}

	/**
	 * Same search for HeaderToShowUser, which also returns 0 when nothing matches.
	 */
	public int GetIndexOfHeaderToShowUser() {
		for (int i = 0; i < _headers.size(); i++) {
			String header = _headers.get(i);

			if (_headerToShowUser.equals(header)) {
				return i;
			}
		}

		return 0;
	}
	
	private SearchView.OnQueryTextListener _filterTextChanges = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			
			// Submitting hides the soft keyboard and moves focus off the search box before
			// filtering.
			InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_filter.getRootView().getWindowToken(), 0);
			
			_myLayoutView.requestFocus();
			
			_currentTable.Filter(query);
			
			// The total is set before the page because SetCurrentPage chooses the button states
			// from the total.
			_pager.SetTotalPages(_currentTable.GetMaxPageCount());
			_pager.SetCurrentPage(1);
			
			return true;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			// Typing alone does not filter; rows change only on submit.
			return true;
		}
	};
	
	private void SetupEvents() {
		
		// UI setup
		
		_filter.setOnQueryTextListener(_filterTextChanges);
		
		final ToolkitPicklist picklist = this;

		// Closing the search clears the filter and resets paging; returning false keeps the
		// SearchView's default close handling.
		_filter.setOnCloseListener(() -> {
            picklist._currentTable.Filter("");
            picklist._pager.SetTotalPages(picklist._currentTable.GetMaxPageCount());
            picklist._pager.SetCurrentPage(1);

            picklist._myLayoutView.requestFocus();

            return false;
        });


		// Pager events
		
		_pager.OnFirstClick = () -> _currentTable.FirstPage();

		// The pager has already moved its own page before these actions run, so each one only
		// pages the table.
		_pager.OnPreviousClick = () -> _currentTable.PreviousPage();

		_pager.OnNextClick = () -> _currentTable.NextPage();

		_pager.OnLastClick = () -> _currentTable.LastPage();

		_sortButton.setOnClickListener(sort_clicked);
		_clearSelection.setOnClickListener(v -> ClearSelected());
	}

	View.OnClickListener sort_clicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Headers are null until PopulatePicklist, so sorting does nothing before then.
			if (_headers == null) {
				return;
			}
			
			// Sort options map each column index to its caption, and the current sort column is
			// preselected.
			HashMap<Integer, String> dict = new HashMap<>();
			for (int i = 0; i < _headers.size(); i++) {
                dict.put(i, _headers.get(i));
            }

			SortPopup<Integer> popup = new SortPopup<>(_activity);
			popup.setSortOptions(dict);
			popup.setOnSortSelected(sortOption_selected);

			if (_currentSort != null) {
				popup.setSelectedItem(_currentSort.Key);
			}

			popup.Show();
		}
	};

	SortPopup.ISortSelectedHandler<Integer> sortOption_selected = new SortPopup.ISortSelectedHandler<Integer>() {
		@Override
		public void SortSelected(Integer selectedKey, SortDirection direction) {
			
			// A null key clears the sort, and null is passed on to the table as well.
			if(selectedKey==null){
				_currentSort = null;
			}else{
				_currentSort = new KeyValuePair<>(selectedKey, direction);
			}
			_currentTable.Sort(_currentSort);
			_myLayoutView.requestFocus();
		}
	};
	
	private void InflatePicklist() {
		LayoutInflater layoutInflator = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_myLayoutView = (RelativeLayout)layoutInflator.inflate(R.layout.toolkit_picklist, null);
		_header = (ToolkitPicklistHeader)_myLayoutView.findViewById(R.id.picklist_title);
		_bodyScrollView = (ScrollView)_myLayoutView.findViewById(R.id.picklist_list);
		_pager = (ToolkitPager)_myLayoutView.findViewById(R.id.picklist_datapager);
		_filter = (SearchView)_myLayoutView.findViewById(R.id.picklist_filter);
		_clearSelection = (Button)_myLayoutView.findViewById(R.id.picklist_clear);
		_cancelSelection = (Button)_myLayoutView.findViewById(R.id.picklist_cancel);
		_finishSelection = (Button)_myLayoutView.findViewById(R.id.picklist_finish);
		_sortButton = (ImageButton) _myLayoutView.findViewById(R.id.picklist_sort);
	}
	
	public void PopulatePicklist(PickListToolUIView pickList) {

		HeadersView hv = pickList.Headers;
		// A copy is kept so that UpdatePicklistValues can compare later header lists against it.
		_headers = new ArrayList<>(hv.GetHeaders());
		_headerToUseForServer = hv.HeaderToPullValueFrom;
		_headerToShowUser = hv.HeaderToShowUser;

		// The picklist table shows a maximum of two columns
		_columnCount = _headers.size();
		if (_columnCount > 2) {
			_columnCount = 2;
		}

		CreateTable(pickList.Values);
	}

	public void UpdatePicklistValues(PickListToolUIView newPicklist) {
		ArrayList<String> list = new ArrayList<>(newPicklist.Headers.GetHeaders());

		// When the header lists differ, the old rows and selection no longer fit, so the selection
		// is cleared (which runs the clear handlers) and the table is rebuilt.
		if (!HelperMethods.isEqual(list, _headers)) { // Can not reuse the values
			ClearSelected();
			PopulatePicklist(newPicklist);
		}
		else { // Can re-use the set values
			// With identical headers, the table keeps its columns and only its rows and page count
			// change; the pager then goes back to page 1 or hides.
			_currentTable.UpdateRows(newPicklist.Values);
			
			// update max pages for table & pager
			_currentTable.SetMaxPageCountBasedOnNumberOfRecords(newPicklist.Values.size());
			DeterminePagerVisibility();
		}	
	}
	
	/**
	 * Sets visibility/page count for pager.
	 */
	private void DeterminePagerVisibility() {
		if (_currentTable.GetMaxPageCount() > 1) { // multiple pages, so show pager
			_pager.setVisibility(View.VISIBLE);
			_pager.SetTotalPages(_currentTable.GetMaxPageCount());
			_pager.SetCurrentPage(1);
		}
		else { // no pagination...hide the control
			_pager.setVisibility(View.GONE);
		}
	}
	
	private void CreateTable(ArrayList<ArrayList<String>> rows) {
		// Any previous table is removed so the scroll view holds only the new one.
		_bodyScrollView.removeAllViews();
		_currentTable = CreateTable(_headers, rows, _multiSelect);

		DeterminePagerVisibility();

		_bodyScrollView.addView(_currentTable);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _bodyScrollView.getLayoutParams();
        // When the scroll view has no params yet, new ones are created with zero height; that
        // height is replaced below anyway.
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }

		int rowsToDisplay;
		// At most 3 table rows set the visible height; any more rows scroll.
		int totalRows = _currentTable.getChildCount();
		if (totalRows > 3) {
			rowsToDisplay = 3;
		}
		else {
			rowsToDisplay = totalRows;
		}

		double desiredHeight = 0;

		if (totalRows > 0) {
			/*
			 *  Using the desired number of rows, multiply the row height by the row count to set explicit height (remove weight)
			 */
			TableRow tr = (TableRow)_currentTable.getChildAt(0); // assumes same height across all rows
			tr.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			double rowHeight = tr.getMeasuredHeight();
			// A record may span several rows when headers outnumber columns: with row height 40, 3
			// headers and 2 columns, ceil(1.5) gives 2, so each record takes 80 and three records
			// take 240, before the cap at the available height.
			double heightMultiplier = rowHeight * Math.ceil((double) _headers.size() / (double) _columnCount);
			desiredHeight = heightMultiplier * rowsToDisplay;
		}

        layoutParams.height = (int) Math.round(desiredHeight);

        if (layoutParams.height > _availableHeight) { // will be cut off by parent
            layoutParams.height = _availableHeight;
        }

        _bodyScrollView.setLayoutParams(layoutParams);
	}

	private ToolkitPicklistTable CreateTable(ArrayList<String> headerCaptions, ArrayList<ArrayList<String>> rows, boolean isMultiSelect) {
		ToolkitPicklistTable t = new ToolkitPicklistTable(_context, headerCaptions, rows, _columnCount, _headerToUseForServer);
		
		if (_inputItem.Required) {
			// The message uses the current title, so a label "Site" gives "Site is required".
			t.MakeRequired(_header.GetHeaderText() + " is required");
		}
		
		t.SetIsMultiSelect(isMultiSelect);
		
		// Every selection change updates the header's count.
		t.OnSelectionChanged = selectedRows -> _header.UpdateSelectedCount(selectedRows.size());
		
		return t;
	}
	
	public void ClearSelected() {
		// The table is null before PopulatePicklist; the clear handlers still run in that case.
		if (_currentTable != null) {
			_currentTable.ClearSelected();
		}

		if (_onClearHandlers.size() > 0) {
			for (IAction onClearHandler : _onClearHandlers) {
				onClearHandler.Do();
			}
		}

	}
	
	public void AddToTable(ArrayList<ToolkitPicklistRow> rows, boolean isIncremental) {
		_currentTable.AddRows(rows, isIncremental);
		// Adding rows can change the selection, so the header count is refreshed from the table.
		_header.UpdateSelectedCount(_currentTable.GetSelectedRows().size());
	}
	
	public ArrayList<ToolkitPicklistRow> GetSelectedRowsFromTable() {
		return _currentTable.GetSelectedRows();
	}
	
	public ArrayList<ValidationResult> Validate() {
		return _currentTable.Validate();
	}
	
	public ToolkitSaveResponse GetSaveResponse() {
		ToolkitSaveResponse response = new ToolkitSaveResponse();
		
		KeyValuePair<String, Integer> headerInfoForServer = GetHeaderInformationForServer();
		ArrayList<ToolkitPicklistRow> selectedRows = GetSelectedRowsFromTable();
		ArrayList<String> valueList = new ArrayList<>();
		
		// Each selected row contributes the value in the server column, so with index 1, ValueList
		// holds each selected row's second value in the order GetSelectedRows returns them.
		for (int i = 0; i < selectedRows.size(); i++) {
			ToolkitPicklistRow row = selectedRows.get(i);
			String value = row.GetValue(headerInfoForServer.Value);
			valueList.add(value);
		}
		
		response.Name = headerInfoForServer.Key;
		response.ValueList = valueList;
		
		return response;
	}
	
	public void SetFinishSelectionClick(final IAction onClick) {
		_finishSelection.setOnClickListener(v -> onClick.Do());
	}
	
	public void SetCancelSelectionClick(final IAction onClick) {
		// The selection is cleared as soon as the cancel action is wired, not when cancel is
		// clicked.
		ClearSelected();
		
		_cancelSelection.setOnClickListener(v -> onClick.Do());
	}
	
	public void HideCancelAndFinish() {
		_finishSelection.setVisibility(View.GONE);
		_cancelSelection.setVisibility(View.GONE);
	}

	public void AddOnClear (IAction onClearHandler) {
		_onClearHandlers.add(onClearHandler);
	}
	

}
