/*
 * Shows a searchable dialog for picking a street from a list fetched once from the street name
 * provider. The static Show creates the popup. The private constructor then injects services,
 * inflates and wires the views, and starts the background fetch, and Show then builds and displays
 * the AlertDialog. When the fetch succeeds it stores the full list in _data and calls Bind. Bind
 * rebuilds the list adapter from _data, filtered by the search text, each time the query changes.
 * Tapping a row or the clear button reports the result to the selection handler and dismisses the
 * dialog.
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
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.CustomListAdapter;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.IFuncT;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.lookups.StreetName;
import com.solrerix.rest.lookups.StreetNameProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;

/**
 * The constructor is private, so instances are only created through the static Show.
 */
@JsonIgnoreProperties ( ignoreUnknown = true )
public class StreetListPopup
{
    // The handler is called with the tapped street, or with null from the clear button. When it is
    // null, the choice is not reported, but the dialog still closes.
    public void setOnSelectionHandler(IPopupSelectionHandler<StreetName> value)
    {
        _handler = value;
    }

     private String _headerText;
      // Holds a street Name and is compared against StreetName.Name to highlight the current
      // choice. A row tap overwrites it.
      private String _selectedStreet;
      // Stays null until a fetch succeeds. Bind does nothing while it is null, and Refresh will
      // not refetch once it is set.
      ArrayList<StreetName> _data;
      View _rootLayout;
      // Set while a fetch is running and cleared when the result arrives.
      RESTTask<ArrayList<StreetName>> _task;
      ListView _list;
      SearchView _filter;
      LoadingIndicator _loading;
      TextView _norecords;
      TextView _nofilteredrecords;
      Button _clearButton;
      Context _context;
      // Assigned only by the instance Show. The row and clear listeners dismiss it, so they rely
      // on Show having run first.
      AlertDialog _alertDialog;
      IPopupSelectionHandler<StreetName> _handler;

     // The injected fields are filled by RoboInject in the constructor.
     @Inject
     FeedbackService _feedback;
     @Inject
     StreetNameProvider _streetProvider;
     @Inject
     LoggingService _logging;

     AdapterView.OnItemClickListener list_itemClicked = new AdapterView.OnItemClickListener()
     {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
             // The position indexes the current adapter, which holds the filtered list, so the
             // item must come from the adapter rather than from _data.
             StreetName item = (StreetName)((CustomListAdapter)parent.getAdapter()).getItem(position);

             _selectedStreet = item.Name;

             if(_handler != null)
                 _handler.ItemSelected(item);

             _alertDialog.dismiss();
         }
     };

    CompoundButton.OnCheckedChangeListener radioButton_changed = (buttonView, isChecked) -> Bind();

    SearchView.OnQueryTextListener _filter_textChanged = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextSubmit(String query)
        {
            // Submitting only hides the soft keyboard, because onQueryTextChange already refilters
            // on every keystroke.
            InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_filter.getRootView().getWindowToken(), 0);

            // Returning true marks the query as handled, so SearchView skips its default submit
            // action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText)
        {
            Bind();
            return true;
        }
    };

    private StreetListPopup(Context context, String headerText, String selectedStreet)
     {
         _context = context;
         _headerText = headerText;
         _selectedStreet = selectedStreet;
         // Injection runs before Initialize and Refresh, because the fetch and its result handler
         // use the injected provider, feedback and logging services.
         AndroidHelperMethods.RoboInject(context, this);
         Initialize();
         Refresh();
     }

    private void Initialize()
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        _rootLayout = inflater.inflate(R.layout.dialog_streetlookup, null);

        _list = (ListView) _rootLayout.findViewById(R.id.workflowlookup_list);
        _filter = (SearchView) _rootLayout.findViewById(R.id.workflowlookup_filter);
        _loading = (LoadingIndicator) _rootLayout.findViewById(R.id.workflowlookup_loading);
        _norecords = (TextView)_rootLayout.findViewById(R.id.workflowlookup_norecords);
        _nofilteredrecords = (TextView)_rootLayout.findViewById(R.id.workflowlookup_nofilterrecords);
        _clearButton = (Button)_rootLayout.findViewById(R.id.workflowlookup_clear);

        // This must run after _clearButton is looked up above.
        SetupClearButton();

        TextView title = (TextView)_rootLayout.findViewById(R.id.workflowlookup_title);
        title.setText(_headerText);

        _filter.setOnQueryTextListener(_filter_textChanged);

        _list.setOnItemClickListener(list_itemClicked);
    }

    private void SetupClearButton()
    {
        // With no current selection there is nothing to clear, so the button is hidden. Otherwise
        // it is labelled from the header, for example "Street" gives "Clear Street".
        if(TextUtils.isEmpty(_selectedStreet))
        {
            _clearButton.setVisibility(View.GONE);
        } else {
            _clearButton.setText("Clear " + _headerText);
            _clearButton.setOnClickListener((a) ->
            {
                // A null item tells the handler to clear the selection.
                if(_handler != null)
                    _handler.ItemSelected(null);

                _alertDialog.dismiss();
            });
        }
    }

    private void Show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setView(_rootLayout);

        _alertDialog = builder.create();
        _alertDialog.show();
    }

    private void Refresh()
    {
        _loading.setVisibility(View.VISIBLE);

        // This guard stops a second fetch from starting while one is running or after the data has
        // already loaded.
        if(_task != null || _data != null)
            return;

        _task = new RESTTask<ArrayList<StreetName>>(_context)
        {
            @Override
            protected RESTCallResult<ArrayList<StreetName>> Get() throws Exception
            {
                return _streetProvider.GetAll();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<StreetName>>> result)
            {
                // The task is cleared before any checks. On failure _data stays null, so a later
                // Refresh would be free to fetch again.
                _task = null;

                _loading.setVisibility(View.INVISIBLE);

                // There are two failure paths. An exception is reported and logged, while an
                // unsuccessful call result is only reported to the user.
                if(result.Error != null)
                {
                    _feedback.InformUser("There was an error fetching code type values. See log for details.");
                    _logging.Log("Module Form", "Fetching Code Type", result.Error);
                    return;
                }

                if (!result.Value.isSuccess())
                {
                    _feedback.InformUser("There was an error fetching code type values. See log for details.");
                    return;
                }

                _data = result.Value.Content;

                // This message covers an empty source list. Bind handles the separate case where a
                // filter matches nothing.
                if(_data.size() == 0)
                    _norecords.setVisibility(View.VISIBLE);
                else
                    _norecords.setVisibility(View.GONE);

                Bind();
            }
        };

        _task.executeInParallel();
    }

    private void Bind()
    {
        if(_data == null)
            return;

        // The query and the fields are both lowercased, so matching ignores case. For example, the
        // filter "oak" matches a Name of "Oak Ave" or a Street of "OAKWOOD".
        String filter = _filter.getQuery().toString().toLowerCase();

        ArrayList<StreetName> list = _data;

        if(!filter.isEmpty())
        {
            // A row is kept if either Name or Street contains the filter text. Null fields are
            // skipped rather than matched.
            list = Linq.Where(_data,
                    (a) -> (a.Name != null && a.Name.toLowerCase().contains(filter)) || (a.Street != null && a.Street.toLowerCase().contains(filter))
            );

            if(list.size() == 0)
            {
                _nofilteredrecords.setText("No records for filter '" + _filter.getQuery() + "'");
                _nofilteredrecords.setVisibility(View.VISIBLE);
            }
            else
                _nofilteredrecords.setVisibility(View.GONE);
        }
        else
            _nofilteredrecords.setVisibility(View.GONE);

        // A new adapter is built on every Bind. Each row is a plain TextView with 26sp text
        // showing the street's Name.
        _list.setAdapter(new CustomListAdapter<StreetName>(_context, list)
        {
            @Override
            public View GetFreshView()
            {
                TextView textView = new TextView(_context);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                return textView;
            }

            @Override
            public void BindView(View convertView, int position, StreetName item)
            {
                ((TextView)convertView).setText(item.Name);
            }

            @Override
            public void MarkSelection(View convertView, int position, StreetName item, boolean isSelected)
            {
                // The row matching the current selection is tinted and all other rows are white.
                if (isSelected)
                    convertView.setBackgroundColor(Color.rgb(242, 223, 180));
                else
                    convertView.setBackgroundColor(Color.WHITE);
            }
        });

        // Selection is matched by exact, case-sensitive Name equality. It is reapplied after every
        // rebuild so the highlight survives filtering.
        if( _selectedStreet != null)
        {
            ((CustomListAdapter)_list.getAdapter()).setSelection(
                    (IFuncT<StreetName, Boolean>) (a) -> _selectedStreet.equals(a.Name)
            );
        }
    }

    // The selectedCodeType argument is the preselected street name. It controls the clear button
    // and the initial highlight.
    public static StreetListPopup Show(Context context, String headerText, String selectedCodeType)
    {
        StreetListPopup popup = new StreetListPopup(context, headerText, selectedCodeType);
        popup.Show();
        return popup;
    }
}
