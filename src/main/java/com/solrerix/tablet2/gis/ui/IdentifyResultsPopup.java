/*
 * Shows a dialog with the attributes of an identified map feature and buttons to create a work
 * order, request or inspection for the asset, or to relate it to something. The constructor
 * injects dependencies, reads the callout's attributes into the list and inflates the layout. The
 * caller then picks a button set with CreateAllAvailableButtons or CreateWorkOrderButton and calls
 * Show. Each create handler checks offline state and the common ID, runs a FetchTask against a
 * provider, and opens the default form at the returned DataUrl. Handlers share _progress,
 * _commonIDValue, _serviceID and _detailLayer.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.providers.ILiveFormProvider;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;
import com.solrerix.core.ILoggingService;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.IOfflineStateProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.forms.NoDefaultFormException;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.InspectionType;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.providers.InspectionProvider;
import com.solrerix.tablet2.gis.providers.InspectionTypeProvider;
import com.solrerix.tablet2.gis.providers.RequestProvider;
import com.solrerix.tablet2.gis.providers.WorkOrderProvider;
import com.solrerix.tablet2.ui.modules.DefaultFormAndViewValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IdentifyResultsPopup {
  @Inject
  InspectionProvider _inspectionProvider;
  @Inject
  WorkOrderProvider _workOrderProvider;
  @Inject
  RequestProvider _requestProvider;
  @Inject
  InspectionTypeProvider _inspectionTypeProvider;
  @Inject
  ILiveFormProvider _formProvider;
  @Inject
  DefaultFormAndViewValidator _defaultFormAndViewValidator;
  @Inject
  IOfflineStateProvider _offlineStateProvider;

  @Inject
  FeedbackService _feedback;
  @Inject
  ILoggingService _logging;
  /**
   * Starts empty so the size checks in the inspection handler work; the constructor replaces it
   * with the detail layer's list when a layer is given.
   */
  ArrayList<InspectionType> _inspectionTypes = new ArrayList<>();
  Context _context;
  Integer _serviceID;
  MapServiceDetailLayer _detailLayer;
  /**
   * Blocks overlapping inspection creation from the type chooser: set before the fetch starts and
   * cleared in resultReceived, so taps in between are ignored.
   */
  boolean _isBusy = false;
  private final boolean _isAssetEditing;
  private Map<String, Object> _attributes;
  private Map<String, String> _attributeAliases;
  AlertDialog _alertDialog;
  private ImageView _btn_workorder, _btn_request, _btn_inspection;
  /**
   * Work order numbers passed in by the caller; when non-empty, the work order button adds the
   * asset to one of these instead of creating a new work order.
   */
  private HashMap<Integer, String> _workOrderAutoNumbers;
  private final OpenMapCalloutBase _currentItem;
  /**
   * The asset's common ID as read from the detail layer. Every create and relate action needs it;
   * when null, each handler shows a message (relate does nothing) instead of calling a provider.
   */
  final Object _commonIDValue;
  private View _rootLayout;
  private ListView _identifyList;
  /**
   * One indicator shared by the constructor, the button setup, Show and the fetch callbacks; it is
   * visible from construction until buttons are shown, Show runs or a fetch ends.
   */
  LoadingIndicator _progress;

  /**
   * When set, the work order button runs only this action and skips the offline, common ID and
   * fetch logic.
   */
  public IAction CustomOpenWorkOrderPopup;

  public IdentifyResultsPopup(final Context context, final OpenMapCalloutBase openMapCallout, final MapServiceDetailLayer detailLayer, final HashMap<Integer, String> woIDs, final boolean isEditing) {
    _context = context;
    // Injection must run first, since the @Inject fields are used by the click handlers set up
    // later.
    AndroidHelperMethods.RoboInject(_context, this);

    _isAssetEditing = isEditing;

    _serviceID = openMapCallout.GetServiceID();
    _detailLayer = detailLayer;
    _attributes = openMapCallout.GetAttributes();

    // Only ShowInMapCallout supplies display aliases; otherwise _attributeAliases stays null and
    // raw attribute keys are shown.
    if (openMapCallout instanceof ShowInMapCallout) {
      _attributeAliases = (((ShowInMapCallout) openMapCallout).GetAttributeAliases());
    }
    _workOrderAutoNumbers = woIDs;
    _currentItem = openMapCallout;
    _commonIDValue = _currentItem.GetCommonIDFieldFromDetailLayer(_detailLayer);
    // Inflated with no parent because the view is attached later as the dialog content in Show.
    _rootLayout = ((LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.identify_results_popup, null);
    _identifyList = (ListView) _rootLayout.findViewById(R.id.identify_listview);
    _progress = _rootLayout.findViewById(R.id.progress);
    _progress.setVisibility(View.VISIBLE);
    TextView header = _rootLayout.findViewById(R.id.identify_header);
    if (_detailLayer != null) {
      // The header keeps its layout text when there is no detail layer.
      header.setText(_detailLayer.AssetInventoryDescription + " Details");
    }

    ArrayList<IdentifyResultDetail> resultArray = new ArrayList<>();
    // One list row per attribute. Null values become an empty string rather than being skipped, so
    // every key still gets a row.
    for (Map.Entry<String, Object> entry : _attributes.entrySet()) {
      String value = "";
      if (entry.getValue() != null)
        value = GetValueFromEntry(entry);

      // With an alias map present, a key missing from it yields a null label, since Map.get
      // returns null.
      if (_attributeAliases == null)
        resultArray.add(new IdentifyResultDetail(entry.getKey(), value));
      else
        resultArray.add(new IdentifyResultDetail(_attributeAliases.get(entry.getKey()), value));
    }
    IdentifyResultDetail[] resultArrayString = resultArray.toArray(new IdentifyResultDetail[resultArray.size()]);
    IdentifyResultsPopup popup = this;
    // Link clicks in a row open the URL through an ACTION_VIEW intent, which is started from the
    // popup's context.
    _identifyList.setAdapter(new ListAdapterIdentifyResultDetails(_context, resultArrayString, url -> {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      popup._context.startActivity(browserIntent);
    }));

    if (_detailLayer != null) {
      _inspectionTypes = _detailLayer.InspectionTypes;
    }
  }

  /**
   * Formats one attribute value for display. Non-numeric values come back unchanged. A numeric
   * value under one of the four date keys is passed to ConvertStringToDate, and any other numeric
   * value is returned as is. For example, a numeric value under "created_date" is converted, while
   * the same value under any other key is shown raw.
   */
  private String GetValueFromEntry(final Map.Entry<String, Object> entry) {
    final String key = entry.getKey();
    final String value = entry.getValue().toString();
    boolean isValueNumeric = HelperMethods.IsNumeric(value);
    if (!isValueNumeric)
      return value;

    // The date check happens only after the numeric check, so a date key holding a non-numeric
    // string is never converted.
    if (HelperMethods.isEqual(key, "LastModDate") ||
      HelperMethods.isEqual(key, "LastSynDate") ||
      HelperMethods.isEqual(key, "created_date") ||
      HelperMethods.isEqual(key, "last_edited_date"))
      return HelperMethods.ConvertStringToDate(value);

    return value;
  }

  /**
   * Create a view containing all the available buttons
   */
  public void CreateAllAvailableButtons() {
    // Without a detail layer no buttons are set up, and the progress indicator is left as it is.
    if (_detailLayer == null)
      return;
    // The inspection button needs at least one inspection type and a known service ID; the other
    // three buttons are shown either way.
    if (_detailLayer.InspectionTypes.size() > 0 && _serviceID != null) {
      ShowButtonPanel(true);
    } else {
      ShowButtonPanel(false);
    }
  }

  /**
   * Shows only the work order button, for callers that offer no other actions; it also reveals the
   * panel and hides the progress indicator.
   */
  public void CreateWorkOrderButton() {
    final LinearLayout buttonPanel = (LinearLayout) _rootLayout.findViewById(R.id.btn_panel);

    _btn_workorder = (ImageView) _rootLayout.findViewById(R.id.btn_workorder);
    _btn_workorder.setOnClickListener(CreateWO_OnClick);
    _btn_workorder.setVisibility(View.VISIBLE);

    buttonPanel.setVisibility(View.VISIBLE);
    _progress.setVisibility(View.GONE);
  }

  /**
   * Creates a view containing available buttons:
   *  Create Inspection, the display of which is controlled by the display boolean
   *  Create Work Order
   *  Create Request
   *  Relate
   *
   */
  private void ShowButtonPanel(boolean display) {
    final LinearLayout buttonPanel = (LinearLayout) _rootLayout.findViewById(R.id.btn_panel);

    _btn_workorder = (ImageView) _rootLayout.findViewById(R.id.btn_workorder);
    _btn_request = (ImageView) _rootLayout.findViewById(R.id.btn_request);
    ImageView btn_relate = (ImageView)  _rootLayout.findViewById(R.id.btn_relate);

    _btn_workorder.setOnClickListener(CreateWO_OnClick);
    _btn_workorder.setVisibility(View.VISIBLE);

    _btn_request.setOnClickListener(CreateRequest_OnClick);
    _btn_request.setVisibility(View.VISIBLE);

    btn_relate.setOnClickListener(Relate_OnClick);
    btn_relate.setVisibility(View.VISIBLE);

    // The inspection button keeps its layout visibility when display is false, and _btn_inspection
    // stays unassigned.
    if (display) {
      _btn_inspection = (ImageView) _rootLayout.findViewById(R.id.btn_inspection);
      _btn_inspection.setOnClickListener(CreateInspection_OnClick);
      _btn_inspection.setVisibility(View.VISIBLE);
    }

    buttonPanel.setVisibility(View.VISIBLE);
    _progress.setVisibility(View.GONE);
  }

  /**
   * Builds a new dialog around the inflated root view on each call. A view that already has a
   * parent cannot be added again, so calling Show twice on one instance depends on that.
   */
  public void Show() {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
    alertDialogBuilder.setView(_rootLayout);

    _alertDialog = alertDialogBuilder.create();
    // The listener is empty because an AlertDialog button dismisses the dialog itself after a
    // click.
    _alertDialog.setButton("Close", (dialog, which) -> {
    });

    _alertDialog.show();
    _progress.setVisibility(View.GONE);
  }

  /**
   * Must follow Show, since _alertDialog is assigned only there.
   */
  public void Hide() {
    _alertDialog.dismiss();
  }

  View.OnClickListener CreateWO_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (CustomOpenWorkOrderPopup != null) {
        CustomOpenWorkOrderPopup.Do();
      } else {
        // Creation needs the server, so nothing is fetched while offline.
        if (_offlineStateProvider.getIsOffline()) {
          _feedback.InformUser("The dashboard is currently offline. You must take the dashboard online to add data.");
          return;
        }

        if (_commonIDValue != null) {
          _progress.setVisibility(View.VISIBLE);
          // Removing the listener stops repeated taps from starting a second fetch; the branches
          // below set it back.
          _btn_workorder.setOnClickListener(null);

          // Existing work order numbers switch the button to the add-to-work-order popup; the
          // listener is restored at once because no fetch runs.
          if (_workOrderAutoNumbers != null && _workOrderAutoNumbers.size() > 0) {
            _btn_workorder.setOnClickListener(CreateWO_OnClick);
            _progress.setVisibility(View.INVISIBLE);

            AddToWorkOrderPopup addWorkOrderPopup = new AddToWorkOrderPopup(_context, String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), _commonIDValue.toString(), null, _workOrderAutoNumbers);
            addWorkOrderPopup.Show();
          } else {
            new FetchTask<RESTCallResult<CommandResponse>>(_context) {
              @Override
              protected RESTCallResult<CommandResponse> Get() throws Exception {
                // Module id 48 is checked for a default form inside Get. The thrown
                // NoDefaultFormException arrives as result.Error and is reported as a missing
                // form.
                if (!_defaultFormAndViewValidator.HasDefaultForm(48, false)) {
                  throw new NoDefaultFormException();
                }

                return _workOrderProvider.CreateWorkOrderForAsset(String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), _commonIDValue.toString());
              }

              @Override
              protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
                _progress.setVisibility(View.GONE);

                // Errors are handled in a fixed order: missing default form, then a 403 response
                // with its server description, then a generic message. Only the last two branches
                // restore the click listener.
                if (result.Error != null) {
                  if (result.Error instanceof NoDefaultFormException) {
                    _feedback.InformUser("No default form found for work orders.");
                    _logging.Log("Map", "Create Work Order", result.Error);
                  } else if(result.Value != null && result.Value.statusCode == 403) {
                    _feedback.InformUser(result.Value.CustomError.Description);
                    _logging.Log("Map", "Create Work Order", result.Error);
                    _btn_workorder.setOnClickListener(CreateWO_OnClick);
                  } else {
                    _feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
                    _logging.Log("Map", "Create Work Order", result.Error);
                    _btn_workorder.setOnClickListener(CreateWO_OnClick);
                  }

                  return;
                }

                // A response without an error can still be unsuccessful. The server's description
                // is shown when it is non-empty, and a generic message otherwise.
                if (!result.Value.isSuccess()) {
                  if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                    _feedback.InformUser(result.Value.CustomError.Description);
                  else
                    _feedback.InformUser("A problem occurred while attempting to create work order. See log for details.");
                  _btn_workorder.setOnClickListener(CreateWO_OnClick);

                  return;
                }

                // On success the default form opens at the returned DataUrl for the returned
                // ModuleId. Without a DataUrl the user is only told that navigation failed.
                if (result.Value.Content.DataUrl != null) {
                  _progress.setVisibility(View.GONE);
                  _formProvider.ShowDefaultForm(_context, result.Value.Content.DataUrl, result.Value.Content.ModuleId, null, null);
                } else {
                  _feedback.InformUser("Unable to navigate to this data.");
                }

                // Reached after both success outcomes, so the button works again after a form
                // opens.
                _btn_workorder.setOnClickListener(CreateWO_OnClick);
              }
            }.execute();
          }
        } else {
          _feedback.InformUser("The Common ID alias is not set for this asset type.");
          _logging.Log("Map", "Create Work Order", "Missing AliasNameForCommonID", "AliasNameForCommonID not set for " + _detailLayer.AssetInventoryDescription);
        }
      }
    }
  };

  /**
   * Same flow as the work order handler without the custom action or work order numbers: offline
   * check, common ID check, module id 50 form check, then CreateRequestForAsset.
   */
  View.OnClickListener CreateRequest_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (_offlineStateProvider.getIsOffline()) {
        _feedback.InformUser("The dashboard is currently offline. You must take the dashboard online to add data.");
        return;
      }

      if (_commonIDValue != null) {
        _progress.setVisibility(View.VISIBLE);
        // Detached during the fetch and re-attached in resultReceived, except in the
        // missing-default-form branch.
        _btn_request.setOnClickListener(null);

        new FetchTask<RESTCallResult<CommandResponse>>(_context) {
          @Override
          protected RESTCallResult<CommandResponse> Get() throws Exception {
            if (!_defaultFormAndViewValidator.HasDefaultForm(50, false)) {
              throw new NoDefaultFormException();
            }

            return _requestProvider.CreateRequestForAsset(String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), _commonIDValue.toString());
          }

          @Override
          protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
            _progress.setVisibility(View.GONE);

            if (result.Error != null) {
              if (result.Error instanceof NoDefaultFormException) {
                _feedback.InformUser("No default form found for requests.");
                _logging.Log("Map", "Create Request", result.Error);
              } else if(result.Value != null && result.Value.statusCode == 403) {
                _feedback.InformUser(result.Value.CustomError.Description);
                _logging.Log("Map", "Create Request", result.Error);
                _btn_request.setOnClickListener(CreateRequest_OnClick);
              } else {
                _feedback.InformUser("A problem occurred while attempting to create request. See log for details.");
                _logging.Log("Map", "Create Request", result.Error);
                _btn_request.setOnClickListener(CreateRequest_OnClick);
              }

              return;
            }

            if (!result.Value.isSuccess()) {
              if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                _feedback.InformUser(result.Value.CustomError.Description);
              else
                _feedback.InformUser("A problem occurred while attempting to create request. See log for details.");
              _btn_request.setOnClickListener(CreateRequest_OnClick);

              return;
            }

            if (result.Value.Content.DataUrl != null) {
              _progress.setVisibility(View.GONE);
              _formProvider.ShowDefaultForm(_context, result.Value.Content.DataUrl, result.Value.Content.ModuleId, null, null);
            } else {
              _feedback.InformUser("Unable to navigate to this data.");
            }

            _btn_request.setOnClickListener(CreateRequest_OnClick);
          }
        }.execute();
      } else {
        _feedback.InformUser("The Common ID alias is not set for this asset type.");
        _logging.Log("Map", "Create Request", "Missing AliasNameForCommonID", "AliasNameForCommonID not set for " + _detailLayer.AssetInventoryDescription);
      }
    }
  };

  /**
   * Opens RelatePopup for the asset. No offline check is made here, and nothing happens when the
   * common ID is null.
   */
  View.OnClickListener Relate_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (_commonIDValue != null) {
        RelatePopup popup = new RelatePopup(_context, String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), _commonIDValue.toString());
        popup.Show();
      }
    }
  };

  View.OnClickListener CreateInspection_OnClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (_offlineStateProvider.getIsOffline()) {
        _feedback.InformUser("The dashboard is currently offline. You must take the dashboard online to add data.");
        return;
      }

      if (_commonIDValue != null) {
        // With more than one inspection type the user picks one from a list dialog. Otherwise the
        // first type is used directly, without a chooser.
        if (_inspectionTypes.size() > 1) {
          AlertDialog.Builder alert = new AlertDialog.Builder(_context);
          LayoutInflater factory = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View inspectionTypePopup = factory.inflate(R.layout.inspection_popup, null);
          alert.setView(inspectionTypePopup);
          ListView inspectionTypeList = (ListView) inspectionTypePopup.findViewById(R.id.inspectiontype_list);
          ArrayAdapter<InspectionType> adapter = new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, _inspectionTypes);
          inspectionTypeList.setAdapter(adapter);

          LoadingIndicator progress = (LoadingIndicator) inspectionTypePopup.findViewById(R.id.progress);
          // Each item click starts one creation for the chosen type while _isBusy is false; the
          // chooser dialog stays open during and after the fetch.
          inspectionTypeList.setOnItemClickListener((parent, view, position, id) -> {

              if (_isBusy) return;
              _isBusy = true;
              progress.setVisibility(View.VISIBLE);
              new FetchTask<RESTCallResult<CommandResponse>>(_context) {
                @Override
                protected RESTCallResult<CommandResponse> Get() throws Exception {
                  // ArrayAdapter returns the position as the item id, so the cast id indexes
                  // _inspectionTypes in the same order the list shows.
                  if (!_defaultFormAndViewValidator.HasDefaultForm(_inspectionTypes.get((int) id).ModuleId, false)) {
                    throw new NoDefaultFormException();
                  }

                  return _inspectionProvider.CreateInspection(String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), _commonIDValue.toString(), _inspectionTypes.get((int) id));
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
                  // The flag is cleared before any branch returns, so the chooser accepts a new
                  // pick after an error or failure too.
                  _isBusy = false;
                  progress.setVisibility(View.GONE);
                  if (result.Error != null) {
                    if (result.Error instanceof NoDefaultFormException) {
                      _feedback.InformUser("No default form found for inspection type.");
                      _logging.Log("Map", "Create Inspection", result.Error);
                    } else {
                      _feedback.InformUser("A problem occurred while attempting to create inspection. See log for details.");
                      _logging.Log("Map", "Create Inspection", result.Error);
                    }

                    return;
                  }

                  if (!result.Value.isSuccess()) {
                    if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                      _feedback.InformUser(result.Value.CustomError.Description);
                    else
                      _feedback.InformUser("A problem occurred while attempting to create inspection. See log for details.");

                    return;
                  }

                  if (result.Value.Content.DataUrl != null) {
                    _formProvider.ShowDefaultForm(_context, result.Value.Content.DataUrl, result.Value.Content.ModuleId, null, null);
                  } else {
                    _feedback.InformUser("Unable to navigate to this data.");
                  }
                }
              }.execute();
          });
          // Cancel hides the chooser's progress indicator. A fetch already running still completes
          // and reports its result.
          alert.setNegativeButton("Cancel", (dialog, which) -> {
                  progress.setVisibility(View.GONE);
              }
          );

          AlertDialog alertDialog = alert.create();
          alertDialog.show();
        } else {
          // The single-type path uses the popup's own progress indicator instead of a chooser
          // dialog, and does not detach the button listener.
          _progress.setVisibility(View.VISIBLE);
          new FetchTask<RESTCallResult<CommandResponse>>(_context) {
            @Override
            protected RESTCallResult<CommandResponse> Get() throws Exception {
              // Uses the first inspection type's ModuleId both for the default form check and for
              // creating the inspection.
              if (!_defaultFormAndViewValidator.HasDefaultForm(_inspectionTypes.get(0).ModuleId, false)) {
                throw new NoDefaultFormException();
              }

              return _inspectionProvider.CreateInspection(String.valueOf(_serviceID), String.valueOf(_detailLayer.LayerIndex), _commonIDValue.toString(), _inspectionTypes.get(0));
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
              _progress.setVisibility(View.GONE);
              if (result.Error != null) {
                if (result.Error instanceof NoDefaultFormException) {
                  _feedback.InformUser("No default form found for inspection type.");
                  _logging.Log("Map", "Create Inspection", result.Error);
                } else {
                  _feedback.InformUser("A problem occurred while attempting to create inspection. See log for details.");
                  _logging.Log("Map", "Create Inspection", result.Error);
                }

                return;
              }

              if (!result.Value.isSuccess()) {
                if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                  _feedback.InformUser(result.Value.CustomError.Description);
                else
                  _feedback.InformUser("A problem occurred while attempting to create inspection. See log for details.");

                return;
              }

              if (result.Value.Content.DataUrl != null) {
                _progress.setVisibility(View.GONE);
                _formProvider.ShowDefaultForm(_context, result.Value.Content.DataUrl, result.Value.Content.ModuleId, null, null);
              } else {
                _feedback.InformUser("Unable to navigate to this data.");
              }
            }
          }.execute();
        }
      } else {
        // Unlike the other handlers, this one shows a message but writes nothing to the log when
        // the common ID is missing.
        _feedback.InformUser("The Alias Name for the Common ID field is not configured. Cannot create inspection.");
      }
    }
  };
}
