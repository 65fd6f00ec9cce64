/*
 * Shows a dialog that attaches offline records or a map location to an existing offline work order
 * picked from a spinner, or creates a new work order from them. The constructor injects services,
 * inflates the layout and fills the spinner with the given work orders; Show() then builds the
 * dialog and wires its buttons to a single-record or multi-record pair of listeners. Each listener
 * runs its service call in a FetchTask and, on success, opens the default form for the chosen or
 * newly created work order; on error it informs the user and logs. The constructor must run before
 * Show(), which uses the inflated layout.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.esri.core.geometry.Point;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.ILoggingService;
import com.solrerix.rest.core.Module;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.services.CreateFromMapOfflineService;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.providers.FormProvider;

import java.util.ArrayList;

public class OfflineAddToWorkOrderPopup {

    /**
     * The injected fields stay null until RoboInject runs in the constructor, so nothing may use
     * them before that call.
     */
    @Inject
    ModuleProvider _moduleProvider;

    @Inject
    CreateFromMapOfflineService _createFromMapOfflineService;
    @Inject
    FormProvider _formProvider;
    @Inject
    FeedbackService _feedback;
    @Inject
    ILoggingService _logging;

    Context _context;
    String _categoryCode;
    int _moduleID;
    /**
     * Single-record paths read only element 0, while multi-record paths pass the whole array.
     */
    String[] _commonIDs;

    /**
     * When non-null, the single-record paths send these coordinates instead of module and common
     * IDs; the multi-record paths never read it.
     */
    private Point _location;
    /**
     * Read only in Show() to choose which listener pair the buttons get.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean _isMultiSelect;
    AlertDialog _alertDialog;
    private View _rootLayout;

    /**
     * Visible from construction until the dialog is shown, then shown again only by the
     * multi-record confirmations; the single-record tasks hide it but never show it.
     */
    LoadingIndicator _progress;
    Spinner _workOrderSpinner;

    public OfflineAddToWorkOrderPopup(Context context, ArrayList<OfflineObjectController> offlineObjects, String categoryCode, int moduleID, Point location, boolean isMultiSelect, String... commonIDs)
    {
        _context = context;
        _categoryCode = categoryCode;
        _moduleID = moduleID;
        _commonIDs = commonIDs;
        _location = location;
        _isMultiSelect = isMultiSelect;

        // Must precede every use of the injected fields below and in the listeners.
        AndroidHelperMethods.RoboInject(context, this);

        LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the view is attached later through setView in Show().
        _rootLayout = inflater.inflate(R.layout.addtoworkorder_popup, null);

        _progress = _rootLayout.findViewById(R.id.progress);
        _progress.setVisibility(View.VISIBLE);

        _workOrderSpinner = _rootLayout.findViewById(R.id.addtoworkorder_spinner);
        // ArrayAdapter with this layout displays each work order by its toString().
        _workOrderSpinner.setAdapter(new ArrayAdapter<OfflineObjectController>(context, android.R.layout.simple_list_item_1, offlineObjects));
    }

    public void Show()
    {
        AlertDialog.Builder build = new AlertDialog.Builder(_context);
        build.setView(_rootLayout);

        _alertDialog = build.create();
        // setButton2, setButton and setButton3 are the negative, positive and neutral buttons; any
        // button click dismisses the dialog, so Close needs no body.
        _alertDialog.setButton2("Close", (dialog1, which1) -> {

        });
        if (_isMultiSelect)
        {
            _alertDialog.setButton("Add to Existing Work Order", AddMultiple_ToWorkOrder);
            _alertDialog.setButton3("Create New Work Order", CreateNew_FromMultiple);
        }
        else
        {
            _alertDialog.setButton("Add to Existing Work Order", AddSingle_ToWorkOrder);
            _alertDialog.setButton3("Create New Work Order", CreateNew_FromSingle);
        }
        _alertDialog.show();
        // The indicator is hidden only after the dialog is up.
        _progress.setVisibility(View.GONE);

    }


    DialogInterface.OnClickListener AddSingle_ToWorkOrder = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Get() does the work and its outcome, a value or an Error, arrives in
            // resultReceived().
            new FetchTask<OfflineObjectKey>(_context)
            {
                protected OfflineObjectKey Get() throws Exception
                {
                    // The selection is read when the task runs, not when the button was clicked.
                    OfflineObjectController selectedItem = (OfflineObjectController)_workOrderSpinner.getSelectedItem();

                    if (_location != null)
                    {
                        return _createFromMapOfflineService.AddToExistingWorkOrder(selectedItem.getOfflineKey().ID, _location.getX(), _location.getY());
                    }
                    else
                    {
                        Module rModule = _moduleProvider.GetModuleBy(_moduleID).Content;
                        // Only the first common ID is sent and only the first returned key is
                        // kept, though resultReceived() does not use it.
                        return _createFromMapOfflineService.AddToExistingWorkOrder(selectedItem.getOfflineKey().ID, _categoryCode, rModule.AssetInventoryId, _commonIDs[0]).get(0);
                    }
                }

                protected void resultReceived(FetchTaskResult<OfflineObjectKey> result)
                {
                    _progress.setVisibility(View.GONE);
                    if (result.Error != null)
                    {
                        _feedback.InformUser("There was a problem adding to the work order. See log for details.");
                        _logging.Log("Offline Map", "Add to Work Order", result.Error);
                        return;
                    }

                    // Opens the existing work order chosen in the spinner rather than the returned
                    // key.
                    OfflineObjectController selectedItem = (OfflineObjectController)_workOrderSpinner.getSelectedItem();
                    _formProvider.ShowDefaultForm(_context, selectedItem.getOfflineKey());
                }
            }.executeInParallel();

        }
    };

    DialogInterface.OnClickListener CreateNew_FromSingle = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            new FetchTask<OfflineObjectKey>(_context)
            {
                protected OfflineObjectKey Get() throws Exception
                {
                    if (_location != null)
                    {
                        return _createFromMapOfflineService.CreateWorkOrderFrom(_categoryCode, _location.getX(), _location.getY());
                    }
                    else
                    {
                        Module rModule = _moduleProvider.GetModuleBy(_moduleID).Content;
                        // The first common ID is wrapped in a one-element array so the same
                        // overload as the multi-record path is called.
                        return _createFromMapOfflineService.CreateWorkOrderFrom(_categoryCode, rModule.AssetInventoryId, new String[]{_commonIDs[0]});
                    }
                }

                protected void resultReceived(FetchTaskResult<OfflineObjectKey> result)
                {
                    _progress.setVisibility(View.GONE);
                    if (result.Error != null)
                    {
                        _feedback.InformUser("There was a problem adding to the work order. See log for details.");
                        _logging.Log("Offline Map", "Add to Work Order", result.Error);
                        return;
                    }
                    // Opens the new work order's form using the key returned by Get().
                    _formProvider.ShowDefaultForm(_context, result.Value);

                }
            }.executeInParallel();

        }
    };

    DialogInterface.OnClickListener CreateNew_FromMultiple = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // With no common IDs, nothing happens: the popup is already dismissed and no
            // confirmation appears.
            if (_commonIDs.length > 0)
            {
                AlertDialog.Builder build = new AlertDialog.Builder(_context);
                build.setTitle("Create Work Order");
                build.setMessage("Are you sure you want to create a work order for the selected records?");
                build.setPositiveButton("Yes", (dialog1, which1) -> {
                    // Shown before the task starts and hidden again in resultReceived() on both
                    // success and error.
                    _progress.setVisibility(View.VISIBLE);
                    new FetchTask<OfflineObjectKey>(_context)
                    {
                        protected OfflineObjectKey Get() throws Exception
                        {
                            Module rModule = _moduleProvider.GetModuleBy(_moduleID).Content;
                            // All common IDs go into one new work order.
                            return _createFromMapOfflineService.CreateWorkOrderFrom(_categoryCode, rModule.AssetInventoryId, _commonIDs);
                        }

                        protected void resultReceived(FetchTaskResult<OfflineObjectKey> result)
                        {
                            _progress.setVisibility(View.GONE);
                            if (result.Error != null)
                            {
                                _feedback.InformUser("There was a problem creating the work order. See log for details.");
                                _logging.Log("Offline Map", "Create Work Order", result.Error);
                                return;
                            }
                            _formProvider.ShowDefaultForm(_context, result.Value);

                        }
                    }.executeInParallel();
                });
                // Declining only closes the confirmation; no work order is touched.
                build.setNegativeButton("No", (dialog12, which12) -> dialog12.dismiss());
                build.show();
            }
        }
    };

    DialogInterface.OnClickListener AddMultiple_ToWorkOrder = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (_commonIDs.length > 0)
            {
                AlertDialog.Builder build = new AlertDialog.Builder(_context);
                build.setTitle("Add To Work Order");
                build.setMessage("Are you sure you want to add the selected records to this work order?");
                build.setPositiveButton("Yes", (dialog1, which1) -> {
                    _progress.setVisibility(View.VISIBLE);
                    new FetchTask<OfflineObjectKey>(_context)
                    {
                        protected OfflineObjectKey Get() throws Exception
                        {
                            OfflineObjectController selectedItem = (OfflineObjectController)_workOrderSpinner.getSelectedItem();
                            Module rModule = _moduleProvider.GetModuleBy(_moduleID).Content;
                            // Every common ID is added to the selected work order; only the first
                            // returned key is taken, and resultReceived() does not use it.
                            return _createFromMapOfflineService.AddToExistingWorkOrder(selectedItem.getOfflineKey().ID, _categoryCode, rModule.AssetInventoryId, _commonIDs).get(0);
                        }

                        protected void resultReceived(FetchTaskResult<OfflineObjectKey> result)
                        {
                            _progress.setVisibility(View.GONE);
                            if (result.Error != null)
                            {
                                // This path reuses the create-path message and log labels even
                                // though it adds to an existing work order.
                                _feedback.InformUser("There was a problem creating the work order. See log for details.");
                                _logging.Log("Offline Map", "Create Work Order", result.Error);
                                return;
                            }
                            // The spinner is read again here because the key from Get() is not
                            // kept.
                            OfflineObjectController selectedItem = (OfflineObjectController)_workOrderSpinner.getSelectedItem();
                            _formProvider.ShowDefaultForm(_context, selectedItem.getOfflineKey());

                        }
                    }.executeInParallel();
                });
                build.setNegativeButton("No", (dialog12, which12) -> dialog12.dismiss());
                build.show();
            }
        }
    };
}
