/*
 * Combines a text field and an open icon into an input that shows the chosen picklist rows and
 * lets a tap fetch fresh picklist data. A tap on the icon runs _loadPicklist, which either builds
 * query parameters from the DynamicQueryParamaters suppliers and fetches new definitions through
 * UpdateData, or just runs the registered click actions. Taps made before LoadComplete are only
 * remembered and replayed once it is called. The chosen rows live in _selectedRows, are shown as
 * one comma-joined string, and become a ToolkitSaveResponse through the column the Picklist names
 * for the server. SetPicklist must be called before the selection or save methods, since they all
 * read Picklist.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.input.IInputFieldDataProvider;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.core.IAction;
import com.solrerix.core.IFunc;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.translation.CustomErrorMessage;
import com.solrerix.rest.toolkits.InputItemViewProvider;
import com.solrerix.rest.toolkits.PickListToolUIView;
import com.solrerix.rest.toolkits.ToolkitSaveResponse;
import com.solrerix.tablet2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ToolkitPicklistInput extends RelativeLayout implements IInputFieldDataProvider<String>
{
    public ToolkitPicklist Picklist;
    public ArrayList<IFunc<Pair<String,String>>> DynamicQueryParamaters;

    private final ArrayList<ToolkitPicklistRow> _selectedRows = new ArrayList<>();
    private ArrayList<IAction> _onClick = new ArrayList<>();
    private ImageView _openImage;
    private EditText _textfield;
    /**
     * Load action recorded by a tap that arrives before LoadComplete; null when nothing is
     * waiting.
     */
    private IAction _onLoadEvent;

    @Inject
    ILoggingService _logging;

    @Inject
    FeedbackService _feedback;

    private String _baseURL;

    @Inject
    private transient InputItemViewProvider _inputItemViewProvider;

    private final Context _context;
    public ToolkitPicklistInput(Context context)
    {
        super(context);
        // Fills the @Inject fields, which UpdateData needs for fetching and for reporting
        // problems.
        AndroidHelperMethods.RoboInject(context, this);
        this._context = context;
        Construct();
    }

    public void addOnClick(IAction action)
    {
        _onClick.add(action);
    }

    public void SetBaseURL(String baseURL)
    {
        this._baseURL = baseURL;
    }

    private void UpdateData(final String dynamicURL, final HashMap<String, String> propertiesAndValues, final ArrayList<IAction> onClickEvents)
    {
        new RESTTask<PickListToolUIView>(getContext())
        {

            @Override
            protected RESTCallResult<PickListToolUIView> Get() throws Exception
            {
                return _inputItemViewProvider.GetDynamicPickListDefinitions(dynamicURL, propertiesAndValues);
            }

            @Override
            protected void resultReceived(final FetchTaskResult<RESTCallResult<PickListToolUIView>> result)
            {
                // An exception during the fetch is shown to the user as a generic message, the
                // details go to the log, and the picklist is left unchanged.
                if (result.Error != null)
                {
                    _feedback.InformUser("There was a problem getting the picklist for the tool. See log for details.");
                    _logging.Log("Toolkit", "picklist error", result.Error);
                    return;
                }

                // A call that completed but failed shows the server's own description when there
                // is one, otherwise a generic message.
                if (!result.Value.isSuccess())
                {
                    CustomErrorMessage customError = result.Value.CustomError;
                    if (customError != null && !TextUtils.isEmpty(customError.Description))
                    {
                        _feedback.InformUser(customError.Description);
                    }
                    else
                    {
                        _feedback.InformUser("There was a problem getting the picklist for the tool.");
                    }
                    return;
                }

                PickListToolUIView response = result.Value.Content;
                Picklist.UpdatePicklistValues(response);

               // The click actions run only after the new values reach the picklist, so they see
               // the updated data; the list passed in is _onClick itself.
               if (onClickEvents.size() > 0)
                {
                    for (IAction event : onClickEvents)
                    {
                        event.Do();
                    }
                }
            }
        }.executeInParallel();
    }

    private void Construct()
    {

        LayoutInflater inflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.toolkit_input, this);

        _textfield = (EditText)findViewById(R.id.picklist_text);
        _openImage = (ImageView) findViewById(R.id.open_image);

        final ToolkitPicklistInput table = this;
        // Until LoadComplete replaces this listener, a tap only stores the load action instead of
        // running it, so several early taps still lead to a single load.
        _openImage.setOnClickListener((view) -> table._onLoadEvent = table._loadPicklist);
    }

    private IAction _loadPicklist = new IAction() {
        @Override
        public void Do() {
            // Each supplier is asked for its pair at tap time, so the parameters reflect current
            // state; a repeated key keeps the later value, e.g. suppliers giving ("site","4") then
            // ("site","7") send site=7.
            if (DynamicQueryParamaters != null && DynamicQueryParamaters.size() > 0)
            {
                HashMap<String, String> paramaters = new HashMap<>();
                for (int i = 0; i < DynamicQueryParamaters.size(); i ++)
                {
                    Pair<String,String> pair = DynamicQueryParamaters.get(i).Do();
                    paramaters.put(pair.first, pair.second);
                }
                UpdateData(_baseURL, paramaters, _onClick);
            }
            else if (_onClick.size() > 0)
            {
                // With no parameters there is nothing to fetch, so the click actions run at once
                // against the current picklist data.
                for(IAction action:_onClick)
                {
                    action.Do();
                }
            }
        }
    };

    public  void LoadComplete()
    {
        // Replays at most one remembered tap and clears it, so a second LoadComplete does not load
        // again.
        if (_onLoadEvent != null)
        {
            _onLoadEvent.Do();
            _onLoadEvent = null;
        }

        // From here on each tap loads directly.
        _openImage.setOnClickListener((view) -> _loadPicklist.Do());
    }

    public void SetPicklist(ToolkitPicklist picklist)
    {
        this.Picklist = picklist;
        final ToolkitPicklistInput table = this;
        // Whenever the picklist reports a clear, the rows held here are dropped too, while the
        // text field keeps its text.
        this.Picklist.AddOnClear(()->table._selectedRows.clear());
    }

    public  void SetSelectedRows(ArrayList<ToolkitPicklistRow> rows)
    {
        _selectedRows.clear();
        // A null list empties the selection but leaves the text field as it was.
        if (rows == null)
        {
            return;
        }
        for (ToolkitPicklistRow row : rows)
        {
            _selectedRows.add(row);
        }
        // The shown text uses the column the picklist marks for the user, e.g. rows holding Hammer
        // and Saw there give "Hammer, Saw".
        int index = this.Picklist.GetIndexOfHeaderToShowUser();
        ArrayList<String> stringtoShow = Linq.Select(_selectedRows, (row)->row.GetValue(index));
        String text = Linq.Join(stringtoShow, ", ");
        _textfield.setText(text);
    }

    public ArrayList<ToolkitPicklistRow> GetSelectedRows()
    {
        // Returns a copy, so callers can change the list without changing the selection held here.
        return new ArrayList<>(_selectedRows);
    }

    public ToolkitSaveResponse GetSaveResponse()
    {
        ToolkitSaveResponse saveResponse = new ToolkitSaveResponse();

        // Key is the field name sent to the server and Value the column index read from each
        // selected row; with column 0 and rows holding A and B there, the response carries that
        // name and [A, B].
        KeyValuePair<String, Integer> pair = this.Picklist.GetHeaderInformationForServer();
        ArrayList<ToolkitPicklistRow> rows = this.GetSelectedRows();
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i ++)
        {
            values.add(rows.get(i).GetValue(pair.Value));
        }
        saveResponse.Name = pair.Key;
        saveResponse.ValueList = values;

        return saveResponse;
    }

    public ArrayList<ValidationResult> GetInvalidValidationResult() {
        return this.Picklist.Validate();
    }

    @Override
    public String getCurrentValue() {
        // Reads the visible text, which SetSelectedRows fills but setCurrentValue or the user can
        // also change, so it need not match the selected rows.
        return _textfield.getText().toString();
    }

    @Override
    public void setCurrentValue(String value) {

        _textfield.setText(value);
    }
}
