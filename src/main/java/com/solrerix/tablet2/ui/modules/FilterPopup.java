/*
 * Shows a dialog of saved filters for one module. It starts with the current user's filters and
 * loads all filters when the checkbox is ticked. The constructor inflates the view, wires the
 * listeners and starts the first background fetch. Each fetch result is applied on completion only
 * if the checkbox still matches the state it was fetched for, so late answers do not overwrite the
 * list. Picking a filter, or clearing with an empty filter, is passed to the handler set through
 * SetOnFilterSelected. Taps are ignored until a handler is set.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.ModuleFilterProvider;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)

public class FilterPopup
{
	AlertDialog _alertDialog;
	private Context _context;
	private IFilterSelectedHandler _handler;
	private ListView _filtersList;
	private CheckBox _checkBox;
	private int _moduleID;
	private View _rootLayout;
	private LoadingIndicator _progress = null;
	private TextView _filters_header;
	private TextView _filters_none;
	private TextView _filters_none_user;
    @Inject ModuleFilterProvider _moduleFilterProvider;
	@Inject FeedbackService _feedback;
	@Inject ILoggingService _logging;
	@Inject ICurrentUserProvider _currentUserProvider;
		
	public FilterPopup(Context context, int moduleID)
	{

		_context = context;

		// Injection must run before the user provider is read below and before GetFilters uses the
		// filter provider.
		AndroidHelperMethods.RoboInject(context, this);

		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_rootLayout = inflater.inflate(R.layout.dialog_filters, null);

		_filtersList = (ListView)_rootLayout.findViewById(R.id.filters_list);
		_filtersList.setOnItemClickListener(listView_Click);
		_checkBox = (CheckBox)_rootLayout.findViewById(R.id.filters_checkbox);
		_checkBox.setOnCheckedChangeListener(Check_Changed);
		_moduleID = moduleID;

		_progress = (LoadingIndicator)_rootLayout.findViewById(R.id.progress);
		// The spinner stays visible until a fetch result for the current checkbox state arrives.
		_progress.setVisibility(View.VISIBLE);

		_filters_header = (TextView)_rootLayout.findViewById(R.id.filters_header);
		_filters_none = (TextView)_rootLayout.findViewById(R.id.filters_norecords);
		_filters_none_user = (TextView)_rootLayout.findViewById(R.id.filters_norecords_user);

		// The current user's name is appended to the layout's "no filters" text, so the message
		// names whose filters are missing.
		_filters_none_user.setText(_filters_none_user.getText() + _currentUserProvider.getCurrentUser());

		View clearFilterView = _rootLayout.findViewById(R.id.filters_clear);
		clearFilterView.setOnClickListener(clearFilter_Click);

		// Starts the initial fetch of the user's filters; the checkbox is unticked at this point.
		GetFilters();
	}
	AdapterView.OnItemClickListener listView_Click = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            if (_handler!=null)
                {
                    // The list holds ModuleFilter objects directly, so the row's item is the
                    // filter to pass on.
                    ModuleFilter filter = (ModuleFilter) _filtersList.getItemAtPosition(i);
					_handler.FilterSelected(filter);
                }

        }
    };

    CompoundButton.OnCheckedChangeListener Check_Changed = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {

			_progress.setVisibility(View.VISIBLE);

			// Both states fetch the full list for the module. Ticked shows it as is, and unticked
			// filters it down to the current user.
			new FetchTask<RESTCallResult<ArrayList<ModuleFilter>>>(_context) {
				@Override
				protected RESTCallResult<ArrayList<ModuleFilter>> Get() throws Exception {
					return _moduleFilterProvider.GetAll(_moduleID);
				}

				@Override
				protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleFilter>>> value) {

					// If the checkbox was toggled again before this answer arrived, the result is
					// dropped; the fetch for the newer state will update the list.
					if (isChecked != _checkBox.isChecked()) return;
					_progress.setVisibility(View.INVISIBLE);

					// A thrown error is logged with its details, while an unsuccessful REST result
					// is only reported to the user.
					if (value.Error != null) {
						_feedback.InformUser("A problem occurred while attempting to get filters. See log for details.");
						_logging.Log("Filters", "Filters", value.Error);
						return;
					}
					if (!value.Value.isSuccess()) {
						_feedback.InformUser("A problem occurred while attempting to get filters. See log for details.");
						return;
					}

					if (isChecked) { //ALL filters
						_filters_header.setText("All Filters");
						_filtersList.setAdapter(new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, value.Value.Content));

						//If no filters exist at all - hide the filters_none_user text and show the filters_none text.
						if(value.Value.Content.size() == 0 )
						{
							// When the module has no filters at all, the generic empty text is
							// shown instead of the per-user one.
							_filters_none.setVisibility(View.VISIBLE);
							_filters_none_user.setVisibility(View.GONE);
						}
						else
						{
							_filters_none_user.setVisibility(View.GONE);
							_filters_none.setVisibility(View.GONE);
						}

					} else {
						_filters_header.setText("My Filters");
						_filtersList.setAdapter(new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, GetFiltersForUser(value.Value.Content)));

						//If no filters exist for this user - hide the filters_none text and show the filters_none_user text.
						if(_filtersList.getAdapter().getCount() == 0)
						{
							_filters_none.setVisibility(View.GONE);
							_filters_none_user.setVisibility(View.VISIBLE);
						}
						else
						{
							_filters_none_user.setVisibility(View.GONE);
							_filters_none.setVisibility(View.GONE);
						}
					}
				}
			}.execute();
        }
    };

    View.OnClickListener clearFilter_Click = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (_handler!=null)
            {
                // A new, unfilled ModuleFilter stands for "no filter" to the handler.
                ModuleFilter filter = new ModuleFilter();

				_handler.FilterSelected(filter);
            }

        }
    };

	/**
	 * A new dialog is built on each call around the same inflated layout.
	 */
	public void Show()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setView(_rootLayout);
	
		_alertDialog = builder.create();
		_alertDialog.show();
	}
	
	public void Hide()
	{
		// Assumes Show has already run; before that, _alertDialog is null.
		_alertDialog.dismiss();
	}
			

	private ArrayList<ModuleFilter> GetFiltersForUser(ArrayList<ModuleFilter> moduleFilters) {

		// User names are compared ignoring case, so "Jane" matches "jane". Each filter's UserName
		// must be non-null, otherwise toLowerCase throws.
		ArrayList<ModuleFilter> userFilters = Linq.Where(moduleFilters, moduleFilter -> moduleFilter.UserName.toLowerCase().equals(_currentUserProvider.getCurrentUser().toLowerCase()));

		//If no filters exist for this user - show the filters_none_user text.
		if(userFilters.size() == 0)
		{
			// Only ever shows the per-user empty text. Callers must hide it again themselves when
			// the full list is shown.
			_filters_none_user.setVisibility(View.VISIBLE);
		}

		return userFilters;
	}
	
	public void SetOnFilterSelected(IFilterSelectedHandler OnFilterSelected){
		_handler = OnFilterSelected;
	}

	public interface IFilterSelectedHandler {
		void FilterSelected(ModuleFilter filter);
	}

	private void GetFilters() {
		//Execute a fetch, but return on MainThread
		new FetchTask<RESTCallResult<ArrayList<ModuleFilter>>>(_context) {
			@Override
			protected RESTCallResult<ArrayList<ModuleFilter>> Get() throws Exception {
				return _moduleFilterProvider.GetAll(_moduleID);
			}

			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleFilter>>> value) {
				// If the user has already ticked "all" before this first answer arrives, it is
				// dropped in favour of that fetch.
				if (_checkBox.isChecked()) return;
				_progress.setVisibility(View.INVISIBLE);
				if (value.Error != null) {
					_feedback.InformUser("A problem occurred while attempting to get filters. See log for details.");
					_logging.Log("Filters", "Filters", value.Error);
					return;
				}
				if (!value.Value.isSuccess())
				{
					_feedback.InformUser("A problem occurred while attempting to get filters. See log for details.");
					return;
				}

				_filtersList.setAdapter(new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1,
                        GetFiltersForUser(value.Value.Content)));

				// When the module has no filters at all, this overrides the per-user empty text
				// that GetFiltersForUser just showed.
				if(value.Value.Content.size() == 0){ _filters_none.setVisibility(View.VISIBLE); _filters_none_user.setVisibility(View.GONE); }
			}

		}.execute();
	}
}
