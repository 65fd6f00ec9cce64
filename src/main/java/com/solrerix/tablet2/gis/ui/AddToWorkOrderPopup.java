/*
 * Shows a dialog that attaches one or several map records to an existing work order picked from a
 * spinner, or creates a new work order from them. The constructor injects dependencies, inflates
 * the layout and fills the spinner from a map of work orders; Show or ShowForAssetEditing must
 * then be called to build and display the dialog. Each button handler runs a FetchTask that calls
 * WorkOrderProvider in Get and reports the outcome in resultReceived. Errors go to FeedbackService
 * and the logger; success opens the resulting record through the live form provider. Whether
 * _recordID is set decides between the single-record and multi-record handlers.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.providers.ILiveFormProvider;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.IActionT;
import com.solrerix.core.ILoggingService;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.forms.NoDefaultFormException;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.MultiSelectFetchResult;
import com.solrerix.tablet2.gis.WorkOrder;
import com.solrerix.tablet2.gis.providers.WorkOrderProvider;
import com.solrerix.tablet2.providers.CreateWorkOrderProvider;
import com.solrerix.tablet2.providers.ViewProvider;
import com.solrerix.tablet2.ui.modules.DefaultFormAndViewValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance keeps the map, layer and record identifiers given to its constructor and every
 * button handler reads them, so one instance serves one selection.
 */
public class AddToWorkOrderPopup
{
    @Inject
    protected transient ModuleProvider _moduleProvider;

    /**
     * These fields, like _moduleProvider above, are filled by the RoboInject call in the
     * constructor, so they are null until that call has run.
     */
    @Inject
    ILiveFormProvider _formProvider;
    @Inject
    FeedbackService _feedback;
    @Inject
    ILoggingService _logging;
    @Inject
    CreateWorkOrderProvider _createWorkOrderProvider;
    @Inject
    WorkOrderProvider _workOrderProvider;
    @Inject
    DefaultFormAndViewValidator _defaultFormAndViewValidator;
    @Inject
    ViewProvider _viewProvider;

    /**
     * Inflated once in the constructor and handed to the dialog builder by whichever Show method
     * runs, so a second Show call on the same instance reuses this same view.
     */
    private View _rootLayout;
    private Spinner _workOrderSpinner;
    /**
     * Made visible in the constructor and hidden after the dialog is shown or when a request's
     * result arrives.
     */
    LoadingIndicator _progress;

    /**
     * Replaced by each call to Show or ShowForAssetEditing.
     */
    AlertDialog _alertDialog;

    Context _context;

    /**
     * When _recordID is non-null, Show wires the single-record handlers; otherwise the
     * multi-record handlers use _recordIDs.
     */
    String _mapID;
    String _layerID;
    String _recordID;
    ArrayList<String> _recordIDs;

    /**
     * workOrderNames supplies the spinner entries, one WorkOrder per map entry. The selected
     * entry's AutoNumber later identifies the target work order for the add operations.
     */
    public AddToWorkOrderPopup(Context context, String mapID, String layerID, String recordID, ArrayList<String> recordIDs, HashMap<Integer, String> workOrderNames)
    {
        _context = context;
        // Fills the @Inject fields of this instance from the given context before any handler can
        // use them.
        AndroidHelperMethods.RoboInject(context, this);
        _mapID = mapID;
        _layerID = layerID;
        _recordID = recordID;
        _recordIDs = recordIDs;

        // Inflated with a null parent because the view is attached to the dialog later, through
        // builder.setView.
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = inflater.inflate(R.layout.addtoworkorder_popup, null);
        _progress = (LoadingIndicator) _rootLayout.findViewById(R.id.progress);
        _progress.setVisibility(View.VISIBLE);

        ArrayList<WorkOrder> spinnerItems = new ArrayList<>();
        _workOrderSpinner = (Spinner) _rootLayout.findViewById(R.id.addtoworkorder_spinner);
        spinnerItems.addAll(ConvertToWorkOrderArray(workOrderNames));
        // ArrayAdapter displays each WorkOrder using its toString() text in a simple one-line list
        // item.
        ArrayAdapter<WorkOrder> adapter = new ArrayAdapter<WorkOrder>( context, android.R.layout.simple_list_item_1, spinnerItems);
        _workOrderSpinner.setAdapter(adapter);
    }

    /**
     * Builds a fresh AlertDialog with three buttons. setButton maps to the positive button,
     * setButton2 to the negative button and setButton3 to the neutral button. The Close listener
     * is empty because AlertDialog dismisses itself after any button click.
     */
    public void Show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setView(_rootLayout);
        _alertDialog = builder.create();
        _alertDialog.setButton2("Close", (DialogInterface.OnClickListener) (dialogInterface, i) -> { });
        // The same button labels serve both cases; only the listener differs, chosen by whether a
        // single record id was given.
        if (_recordID != null)
            _alertDialog.setButton("Add to Existing Work Order", AddSingle_ToWorkOrder);
        else
            _alertDialog.setButton("Add to Existing Work Order", AddMultiple_ToWorkOrder);
        if (_recordID != null)
            _alertDialog.setButton3("Create New Work Order", CreateNew_FromSingle);
        else
            _alertDialog.setButton3("Create New Work Order", CreateNew_FromMultiple);
        _alertDialog.show();
        // Nothing is loading yet when the dialog first appears, so the indicator shown by the
        // constructor is hidden here.
        _progress.setVisibility(View.GONE);
    }

    /**
     * Offers only Close and Add to Existing Work Order. Adding calls AddAssetToWorkOrder for
     * _recordID and hands the returned ModuleBusinessObject to onAssetCreated instead of opening a
     * form.
     */
    public void ShowForAssetEditing(final IActionT<ModuleBusinessObject> onAssetCreated)
    {
        // The alias lets the anonymous FetchTask below reach the outer instance's fields
        // explicitly from inside the lambda.
        final AddToWorkOrderPopup popup = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setView(_rootLayout);
        _alertDialog = builder.create();
        _alertDialog.setButton(_alertDialog.BUTTON_NEGATIVE, "Close", (DialogInterface.OnClickListener) (dialogInterface, i) -> { });
        _alertDialog.setButton(_alertDialog.BUTTON_POSITIVE, "Add to Existing Work Order", (DialogInterface.OnClickListener) (dialogInterface, i) -> {

            new FetchTask<RESTCallResult<ModuleBusinessObject>>(popup._context)
            {
                @Override
                protected RESTCallResult<ModuleBusinessObject> Get() throws Exception
                {
                    // The spinner selection is read when Get runs, not when the button was
                    // pressed, so it reflects the selection at that moment.
                    return popup._workOrderProvider.AddAssetToWorkOrder(popup._mapID, popup._layerID, popup._recordID, String.valueOf(popup.GetSelectedWorkOrderAutoNumber()));
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<ModuleBusinessObject>> result)
                {
                    // Hidden before any branch returns, so every outcome leaves the indicator off.
                    _progress.setVisibility(View.GONE);
                    // Error holds an exception raised by Get; Value is examined only when Error is
                    // null.
                    if (result.Error != null)
                    {
                        _feedback.InformUser("A problem occurred while attempting to add to work order. See log for details.");
                        _logging.Log("Map", "Create Work Order", result.Error);
                        return;
                    }

                    // A server-side failure shows CustomError.Description when present and
                    // non-empty, otherwise the generic message.
                    if (!result.Value.isSuccess())
                    {
                        if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                            _feedback.InformUser(result.Value.CustomError.Description);
                        else
                            _feedback.InformUser("A problem occurred while attempting to add to work order. See log for details.");
                        return;
                    }

                    // The callback runs only for a non-null Content; a successful response without
                    // content ends silently.
                    if (result.Value.Content != null)
                    {
                        onAssetCreated.Do(result.Value.Content);
                    }

                }
            }.execute();
        });
        _alertDialog.show();
        _progress.setVisibility(View.GONE);
    }

    /**
     * Positive-button handler for a single record: it adds _recordID to the selected work order
     * and then opens the work order's default form.
     */
    DialogInterface.OnClickListener AddSingle_ToWorkOrder = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            new FetchTask<RESTCallResult<CommandResponse>>(_context)
            {
                @Override
                protected RESTCallResult<CommandResponse> Get() throws Exception
                {
                    // The check runs before the request and throws NoDefaultFormException so that
                    // resultReceived can show its dedicated message rather than the generic one.
                    if (!_defaultFormAndViewValidator.HasDefaultForm(48, false))
                        throw new NoDefaultFormException();
                    return _workOrderProvider.AddToWorkOrder(_mapID, _layerID, _recordID, String.valueOf(GetSelectedWorkOrderAutoNumber()));
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result)
                {
                    _progress.setVisibility(View.GONE);
                    if (result.Error != null)
                    {
                        // A missing default form gets its own message; every other exception gets
                        // the generic text. Both cases are logged.
                        if (result.Error instanceof NoDefaultFormException)
                        {
                            _feedback.InformUser("No default form found for work orders.");
                            _logging.Log("Map", "Create Work Order", result.Error);
                            return;
                        }
                        _feedback.InformUser("A problem occurred while attempting to add to work order. See log for details.");
                        _logging.Log("Map", "Create Work Order", result.Error);
                        return;
                    }

                    if (!result.Value.isSuccess())
                    {
                        if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                            _feedback.InformUser(result.Value.CustomError.Description);
                        else
                            _feedback.InformUser("A problem occurred while attempting to add to work order. See log for details.");
                        return;
                    }

                    // A successful response still needs a DataUrl to open a form; without one the
                    // user gets a notice instead.
                    if (result.Value.Content.DataUrl != null)
                    {
                        _formProvider.ShowDefaultForm(_context, result.Value.Content.DataUrl, result.Value.Content.ModuleId, null, null);
                    }
                    else
                    {
                        _feedback.InformUser("Unable to navigate to this data.");
                    }
                }
            }.execute();
        }
    };

    /**
     * Positive-button handler for several records. An empty _recordIDs list does nothing at all,
     * not even the confirmation dialog.
     */
    DialogInterface.OnClickListener AddMultiple_ToWorkOrder = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            if (_recordIDs.size() > 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setTitle("Add To Work Order");
                builder.setMessage("Are you sure you want to add the selected records to this work order?");
                // The requests start only after the user confirms with Yes; choosing No just
                // dismisses the confirmation dialog.
                builder.setPositiveButton("Yes", (dialogInterface2, i2) -> new FetchTask<ArrayList<MultiSelectFetchResult>>(_context)
                {
                    @Override
                    protected ArrayList<MultiSelectFetchResult> Get() throws Exception
                    {
                        if (!_defaultFormAndViewValidator.HasDefaultForm(48, false))
                            throw new NoDefaultFormException();

                        ArrayList<MultiSelectFetchResult> results = new ArrayList<MultiSelectFetchResult>();
                        // Each record is sent in its own request, and the selected auto number is
                        // re-read on every pass. An exception for one record is stored in its
                        // MultiSelectFetchResult rather than thrown, so the remaining records are
                        // still sent.
                        for (int i = 0; i < _recordIDs.size(); i++)
                        {
                            MultiSelectFetchResult result = new MultiSelectFetchResult();
                            try
                            {
                                result.Response = _workOrderProvider.AddToWorkOrder(String.valueOf(_mapID), _layerID, _recordIDs.get(i), String.valueOf(GetSelectedWorkOrderAutoNumber()));
                            }
                            catch (Throwable e)
                            {
                                result.Error = e;
                                _logging.Log("Map", "Add to Work Order", e);
                            }
                            // The id is recorded whether or not the request succeeded, pairing
                            // every result with its record.
                            result.ID = _recordIDs.get(i);
                            results.add(result);
                        }
                        return results;
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<ArrayList<MultiSelectFetchResult>> result)
                    {
                        // Because per-record exceptions are caught inside the loop, only an
                        // exception thrown outside it, such as NoDefaultFormException, arrives
                        // here.
                        if (result.Error != null)
                        {
                            if (result.Error instanceof NoDefaultFormException)
                            {
                                _feedback.InformUser("No default form found for work orders.");
                                _logging.Log("Map", "Create Work Order", result.Error);
                                return;
                            }
                            _feedback.InformUser("A problem occurred while attempting to add to a work order. See log for details.");
                            _logging.Log("Map", "Add to Work Order", result.Error);
                            return;
                        }
                        ArrayList<String> notAdded = new ArrayList<String>();
                        int iterationCount = 0;

                        // Results are checked in record order. The first exception or unsuccessful
                        // response shows one message and returns. Records after it were already
                        // sent, but their outcomes are not reported.
                        for (MultiSelectFetchResult toCheckResult : result.Value)
                        {
                            if (toCheckResult.Error != null)
                            {
                                _feedback.InformUser("A problem occurred while attempting to add to a work order. See log for details.");
                                _logging.Log("Map", "Add to Work Order", toCheckResult.Error);
                                return;
                            }
                            else if (!toCheckResult.Response.isSuccess())
                            {
                                if (toCheckResult.Response.CustomError != null && toCheckResult.Response.CustomError.Description != null && !toCheckResult.Response.CustomError.Description.isEmpty())
                                    _feedback.InformUser(toCheckResult.Response.CustomError.Description);
                                else
                                    _feedback.InformUser("A problem occurred while attempting to add to a work order. See log for details.");
                                return;
                            }
                            // iterationCount equals the list size only on the last element, so the
                            // success message and form open happen once, after every result has
                            // passed. For three successful records the count runs 1, 2, 3, and
                            // only the third pass reports.
                            if (result.Value != null)
                            {
                                iterationCount += 1;
                                if (iterationCount == result.Value.size())
                                {
                                    if (notAdded.size() > 0)
                                    {
                                        String message = "Added toWork Order successfully. Some assets could not be added to the work order: ";
                                        for (String id : notAdded)
                                            for (int y = 0; y < notAdded.size(); y++)
                                                if (y == notAdded.size() - 1)
                                                    message += id + ".";
                                                else
                                                    message += id + ", ";

                                        _feedback.InformUser(message);
                                        // The form opened is the one referenced by the first
                                        // record's response.
                                        CommandResponse response = result.Value.get(0).Response.Content;
                                        _formProvider.ShowDefaultForm(_context, response.DataUrl, response.ModuleId, null, null);
                                    }
                                    else
                                    {
                                        _feedback.InformUser("Added to Work Order successfully.");
                                        CommandResponse response = result.Value.get(0).Response.Content;
                                        _formProvider.ShowDefaultForm(_context, response.DataUrl, response.ModuleId, null, null);
                                    }
                                    _progress.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }.execute());
                builder.setNegativeButton("No", (dialogInterface2, i2) -> dialogInterface2.dismiss());
                builder.show();
            }
        }
    };

    /**
     * Neutral-button handler for a single record: it creates a new work order for _recordID
     * without asking for confirmation, then opens it.
     */
    DialogInterface.OnClickListener CreateNew_FromSingle = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            new FetchTask<RESTCallResult<CommandResponse>>(_context)
            {
                @Override
                protected RESTCallResult<CommandResponse> Get() throws Exception
                {
                    return _workOrderProvider.CreateWorkOrderForAsset(String.valueOf(_mapID), String.valueOf(_layerID), _recordID);
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result)
                {
                    _progress.setVisibility(View.GONE);
                    // The handling mirrors AddSingle_ToWorkOrder, with messages worded for
                    // creation.
                    if (result.Error != null)
                    {
                        if (result.Error instanceof NoDefaultFormException)
                        {
                            _feedback.InformUser("No default form found for work orders.");
                            _logging.Log("Map", "Create Work Order", result.Error);
                            return;
                        }
                        _feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
                        _logging.Log("Map", "Create Work Order", result.Error);
                        return;
                    }

                    if (!result.Value.isSuccess())
                    {
                        if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                            _feedback.InformUser(result.Value.CustomError.Description);
                        else
                            _feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
                        return;
                    }

                    if (result.Value.Content.DataUrl != null)
                    {
                        _formProvider.ShowDefaultForm(_context, result.Value.Content.DataUrl, result.Value.Content.ModuleId, null, null);
                    }
                    else
                    {
                        _feedback.InformUser("Unable to navigate to this data.");
                    }
                }
            }.execute();
        }
    };

    /**
     * Neutral-button handler for several records. After confirmation, the first record creates the
     * work order and every other record is then added to it. An empty list does nothing.
     */
    DialogInterface.OnClickListener CreateNew_FromMultiple = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
            if (_recordIDs.size() > 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setTitle("Create Work Order");
                builder.setMessage("Are you sure you want to create a work order from the selected records?");
                builder.setPositiveButton("Yes", (dialogInterface2, i2) -> new FetchTask<RESTCallResult<CommandResponse>>(_context)
                {
                    @Override
                    protected RESTCallResult<CommandResponse> Get() throws Exception
                    {
                        // Only the first selected record goes into the creation request; the rest
                        // follow in the nested task below.
                        return _workOrderProvider.CreateWorkOrderForAsset(String.valueOf(_mapID), _layerID, _recordIDs.get(0));
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result)
                    {
                        if (result.Error != null)
                        {
                            if (result.Error instanceof NoDefaultFormException)
                            {
                                _feedback.InformUser("No default form found for work orders.");
                                _logging.Log("Map", "Create Work Order", result.Error);
                                return;
                            }
                            _feedback.InformUser("A problem occurred while attempting to create a work order. See log for details.");
                            _logging.Log("Map", "Create Work Order", result.Error);
                            return;
                        }

                        if (!result.Value.isSuccess())
                        {
                            if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                                _feedback.InformUser(result.Value.CustomError.Description);
                            else
                                _feedback.InformUser("A problem occurred while attempting to create a work order. See log for details.");
                            return;
                        }
                        // Without a DataUrl the new work order's id cannot be derived, so
                        // processing stops here.
                        if (result.Value.Content.DataUrl == null)
                        {
                            _feedback.InformUser("Unable to navigate to this data.");
                            _progress.setVisibility(View.GONE);
                            return;
                        }
                        // The work order id is taken as the last path segment of DataUrl. For
                        // example, "a/b/123" splits into ["a","b","123"] and gives "123". Because
                        // split drops trailing empty strings, "a/b/123/" gives "123" as well.
                        String[] splitURL = result.Value.Content.DataUrl.split("/");
                        final String workOrderID = splitURL[splitURL.length - 1];
                        // With more than one record, the remaining ones are added to the new work
                        // order. With exactly one, the created work order is opened directly.
                        if (_recordIDs.size() > 1)
                            new FetchTask<ArrayList<MultiSelectFetchResult>>(_context)
                            {
                                @Override
                                protected ArrayList<MultiSelectFetchResult> Get() throws Exception
                                {
                                    if (!_defaultFormAndViewValidator.HasDefaultForm(48, false))
                                        throw new NoDefaultFormException();

                                    ArrayList<MultiSelectFetchResult> results = new ArrayList<MultiSelectFetchResult>();
                                    // Starts at index 1 because the record at index 0 was already
                                    // used to create the work order.
                                    for (int i = 1; i < _recordIDs.size(); i++)
                                    {
                                        MultiSelectFetchResult result = new MultiSelectFetchResult();
                                        try
                                        {
                                            // Uses the id parsed from the creation response, not
                                            // the spinner selection.
                                            result.Response = _workOrderProvider.AddToWorkOrder(String.valueOf(_mapID), _layerID, _recordIDs.get(i), workOrderID);
                                        }
                                        catch (Throwable e)
                                        {
                                            result.Error = e;
                                            _logging.Log("Map", "Create Work Order", e);
                                        }
                                        result.ID = _recordIDs.get(i);
                                        results.add(result);
                                    }
                                    return results;
                                }

                                @Override
                                protected void resultReceived(FetchTaskResult<ArrayList<MultiSelectFetchResult>> result)
                                {
                                    // Any exception from this Get, including
                                    // NoDefaultFormException, gets the generic message here.
                                    if (result.Error != null)
                                    {
                                        _feedback.InformUser("A problem occurred while attempting to add to a work order. See log for details.");
                                        _logging.Log("Map", "Add to Work Order", result.Error);
                                        return;
                                    }
                                    ArrayList<String> notAdded = new ArrayList<String>();
                                    int iterationCount = 0;

                                    // Stops at the first error or unsuccessful response, as in
                                    // AddMultiple_ToWorkOrder. The final message is shown only
                                    // when iterationCount reaches the list size.
                                    for (MultiSelectFetchResult toCheckResult : result.Value)
                                    {
                                        if (toCheckResult.Error != null)
                                        {
                                            _feedback.InformUser("A problem occurred while attempting to add to a work order. See log for details.");
                                            _logging.Log("Map", "Add to Work Order", toCheckResult.Error);
                                            return;
                                        }
                                        else if (!toCheckResult.Response.isSuccess())
                                        {
                                            if (toCheckResult.Response.CustomError != null && toCheckResult.Response.CustomError.Description != null && !toCheckResult.Response.CustomError.Description.isEmpty())
                                                _feedback.InformUser(toCheckResult.Response.CustomError.Description);
                                            else
                                                _feedback.InformUser("A problem occurred while attempting to add to a work order. See log for details.");
                                            return;
                                        }
                                        if (result.Value != null)
                                        {
                                            iterationCount += 1;
                                            if (iterationCount == result.Value.size())
                                            {
                                                if (notAdded.size() > 0)
                                                {
                                                    String message = "Work Order created successfully. Some assets could not be added to the work order: ";
                                                    for (String id : notAdded)
                                                        for (int y = 0; y < notAdded.size(); y++)
                                                            if (y == notAdded.size() - 1)
                                                            {
                                                                message += id + ".";
                                                            }
                                                            else
                                                            {
                                                                message += id + ", ";
                                                            }

                                                    _feedback.InformUser(message);

                                                    // Index 0 here is the response for
                                                    // _recordIDs.get(1), the first record added in this
                                                    // loop, not the creation response.
                                                    CommandResponse response = result.Value.get(0).Response.Content;
                                                    _formProvider.ShowDefaultForm(_context, response.DataUrl, response.ModuleId, null, null);

                                                }
                                                else
                                                {
                                                    _feedback.InformUser("Work Order created successfully.");
                                                    CommandResponse response = result.Value.get(0).Response.Content;
                                                    _formProvider.ShowDefaultForm(_context, response.DataUrl, response.ModuleId, null, null);
                                                }
                                                _progress.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                }
                            }.execute();
                        else
                        {
                            // Only one record was selected, so the creation response itself
                            // supplies the form to open.
                            _feedback.InformUser("Work Order created successfully.");
                            _formProvider.ShowDefaultForm(_context, result.Value.Content.DataUrl, result.Value.Content.ModuleId, null, null);

                        }
                        // Runs on both branches once the creation result has been handled.
                        _progress.setVisibility(View.GONE);
                    }
                }.execute());
                builder.setNegativeButton("No", (dialogInterface2, i2) -> dialogInterface2.dismiss());
                builder.show();
            }
        }
    };

    /**
     * Builds one WorkOrder per entry from its key and value. The order follows the HashMap's
     * iteration, which is not specified, so the spinner entries come in no guaranteed order. An
     * empty map gives an empty spinner.
     */
    private ArrayList<WorkOrder> ConvertToWorkOrderArray(HashMap<Integer, String> workOrdersResponse) {
        ArrayList<WorkOrder> workOrders = new ArrayList<WorkOrder>();
        for (Map.Entry<Integer, String> entry : workOrdersResponse.entrySet())
        {
            workOrders.add(new WorkOrder(entry.getKey(), entry.getValue()));
        }
        return workOrders;
    }

    /**
     * Throws NullPointerException when the spinner has no items, because getSelectedItem() then
     * returns null. Inside a Get method, such an exception becomes the request's error.
     */
    public int GetSelectedWorkOrderAutoNumber()
    {
        WorkOrder selectedItem = (WorkOrder) _workOrderSpinner.getSelectedItem();
        return selectedItem.AutoNumber;
    }

}
