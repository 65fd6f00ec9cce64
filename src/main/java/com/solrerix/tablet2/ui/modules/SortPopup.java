/*
 * Shows a single-choice list of sort fields, each a key with a display label ordered by label, and
 * reports the chosen key and direction to a registered handler. Options arrive through
 * setSortOptions, directly or via a provider callback, and each call installs a new adapter. Row
 * clicks and setSelectedItem update the shared _selectedItem. Show builds a dialog with Sort A-Z,
 * Sort Z-A and, when a field is selected, Clear Sort. The sort buttons need a selected field
 * before the handler is called, and Clear Sort reports a null key with None.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.CustomListAdapter;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IActionT;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.tablet2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SortPopup<DataKeyType> {
	
	@Inject
	FeedbackService _feedback;

	public interface ISortSelectedHandler<DataKeyType> {
		void SortSelected(DataKeyType result, SortDirection direction);
	}
	
	/**
	 * Delivers the key-to-label map through the callback, which may run later;
	 * setSortOptionsViaProvider keeps the spinner visible until then.
	 */
	public interface SortOptionsProvider<DataKeyType> {
		void getSortOptions(final IActionT<HashMap<DataKeyType, String>> callback);
	}
	
	private ISortSelectedHandler<DataKeyType> _handler;

	private ListView _sortList;
	private SortDirection _selectedSortDirection;

	private Activity _activity;
	private DataKeyType _selectedItem;
	private View _rootLayout;
	private LoadingIndicator _progress = null;
	

	/**
	 * Binds each option's label into a platform single-choice row and sets the adapter to single
	 * selection.
	 */
	private class SortListAdapter extends CustomListAdapter<KeyValuePair<DataKeyType, String>> {
		private Context _context;

		public SortListAdapter(Context context, ArrayList<KeyValuePair<DataKeyType, String>> values) {
			super(context, values);

			_context = context;
			IsSingleSelection = true;
		}

		public View GetFreshView() {
			return ((LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(android.R.layout.simple_list_item_single_choice, null);
		}

		public void BindView(View view, int position, KeyValuePair<DataKeyType, String> item) {
			CheckedTextView valueText = (CheckedTextView) view;
			valueText.setText(item.Value);
			valueText.setHeight(AndroidHelperMethods.GetPixelsFromDPI(_context, 50.0F));
			// The tag lets MarkSelection find the checked text view again.
			valueText.setTag("SelectionIndicator");

			// _isStarting belongs to the popup, not the adapter. So the preselected key is marked
			// on the first bind that meets it and never again, even after a new adapter is set.
			if ((_isStarting) && (item.Key.equals(_selectedItem))) {
				_isStarting = false;
				((CustomListAdapter<?>) _sortList.getAdapter()).setSelection(position, true);
			}
		}	

		public void MarkSelection(View view, int position, KeyValuePair<DataKeyType, String> item, boolean isSelected) {
			CheckedTextView textview = (CheckedTextView) view.findViewWithTag("SelectionIndicator");
			// The checked state comes from the adapter's own selection record; the isSelected
			// argument is not used.
			textview.setChecked(isPositionSelected(position));
		}
	}
	
	public SortDirection get_selectedSortDirection() {
		return _selectedSortDirection;
	}

	public void set_selectedSortDirection(SortDirection _selectedSortDirection) {
		this._selectedSortDirection = _selectedSortDirection;
	}

	/**
	 * Injection runs first so _feedback is ready. The spinner starts hidden, and row clicks go to
	 * OnItemClick.
	 */
	public SortPopup(Activity activity) {
		AndroidHelperMethods.RoboInject(activity, this);
		this._activity = activity;
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_rootLayout = inflater.inflate(R.layout.dialog_sort, null);
		_progress = (LoadingIndicator) _rootLayout.findViewById(R.id.progress);
		_progress.setVisibility(View.GONE);
		_sortList = (ListView) _rootLayout.findViewById(R.id.sort_list);
		_sortList.setOnItemClickListener(OnItemClick);
	}
	
	public void setOnSortSelected(ISortSelectedHandler<DataKeyType> handler) {
		_handler = handler;
	}

	/**
	 * With no adapter yet, only the key is stored. Otherwise a null key clears the row marks, and
	 * any other key marks the row whose key equals it.
	 */
	public void setSelectedItem(DataKeyType newItem) {
		_selectedItem = newItem;
		if(_sortList.getAdapter() != null) {
			SortListAdapter adapter = (SortListAdapter) _sortList.getAdapter();
			if(newItem == null) {
				adapter.clearSelection();
			} else {
				adapter.setSelection((item) -> item.Key.equals(newItem));
			}
		}
	}
	
	public DataKeyType getSelectedItem(){
		return _selectedItem;
	}
	
	/**
	 * A new dialog is built on each call. setButton, setButton2 and setButton3 are the positive,
	 * negative and neutral buttons, and each dismisses the dialog after its listener runs.
	 */
	public void Show(){
		AlertDialog.Builder sortDialog = new AlertDialog.Builder(_activity);
		sortDialog.setView(_rootLayout);
		AlertDialog optionsAlert = sortDialog.create();
		optionsAlert.setButton("Sort A-Z", ascending_click);
		if(_selectedItem != null) {
			optionsAlert.setButton2("Clear Sort", clearSort_click);
		}
		optionsAlert.setButton3("Sort Z-A", descending_click);
		optionsAlert.show();
	}
	
	/**
	 * The callback replaces the options and hides the spinner.
	 */
	public void setSortOptionsViaProvider(SortOptionsProvider<DataKeyType> provider) {
		_progress.setVisibility(View.VISIBLE);
		provider.getSortOptions((options) -> {
			this.setSortOptions(options);
			_progress.setVisibility(View.GONE);
		});
	}
	
	public void setSortOptions(HashMap<DataKeyType, String> options) {

		ArrayList<KeyValuePair<DataKeyType, String>> newOptions = HelperMethods.convertToKVPList(options);

		// Labels are ordered ignoring case; for example zip, Address, name become Address, name,
		// zip.
		Collections.sort(newOptions, (option1, option2) -> option1.Value.compareToIgnoreCase(option2.Value));

		// A fresh adapter replaces any earlier one, so earlier row marks are dropped.
		SortListAdapter adapter = new SortListAdapter(_activity, newOptions);
		_sortList.setAdapter(adapter);

	}

	/**
	 * Set to false by the first bind that finds _selectedItem.
	 */
	private boolean _isStarting = true;

	AdapterView.OnItemClickListener OnItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View parent, int position, long nativeID) {
			// The row id, cast to int, is the index for both reading the key and marking the row.
			_selectedItem = ((KeyValuePair<DataKeyType, String>) _sortList.getItemAtPosition((int) nativeID)).Key;
			((SortPopup<DataKeyType>.SortListAdapter) _sortList.getAdapter()).setSelection((int) nativeID, true);
		}
	};
	
	DialogInterface.OnClickListener ascending_click = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The direction is stored even when no field is chosen, though the handler is then not
			// called.
			_selectedSortDirection = SortDirection.Ascending;
			if(_selectedItem == null) {
				_feedback.InformUser("No field selected");
			} else {
				RaiseSortSelected();
			}
			
		}
	};
	
	DialogInterface.OnClickListener descending_click = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			_selectedSortDirection = SortDirection.Descending;
			if(_selectedItem == null) {
				_feedback.InformUser("No field selected");
			} else {
				RaiseSortSelected();
			}
			
		}
	};
	
	DialogInterface.OnClickListener clearSort_click = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clearing reports a null key with None to the handler.
			_selectedSortDirection = SortDirection.None;
			_selectedItem = null;
			RaiseSortSelected();
		}
	};
	
	private void RaiseSortSelected() {
		// Without a handler, the choice is only kept in the fields.
		if(_handler != null) {
			_handler.SortSelected(_selectedItem, _selectedSortDirection);
		}
	}

}
