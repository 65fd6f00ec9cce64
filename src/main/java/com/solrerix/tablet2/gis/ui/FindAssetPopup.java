/*
 * Shows a search dialog for finding assets by their common ID. The user picks a map service and a
 * detail layer and enters a value, and Find runs a background attribute query against that layer's
 * URL. The constructor lists only services with at least one layer carrying a common ID alias, and
 * each service change refills the layer spinner. The spatial reference passed to Show is the one
 * the query uses, and GetUserCredentials must be assigned beforehand because it is invoked without
 * a null check. Matches reach onAssetsFound as a list of FindAssetItem; errors and empty results
 * are reported through the feedback service.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IActionT;
import com.solrerix.core.IFunc;
import com.solrerix.core.IFuncT;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.IPredicate;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.gis.FindAssetItem;
import com.solrerix.tablet2.gis.FindAssetResult;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.MapSetupService;
import com.solrerix.tablet2.gis.services.QueryService;

import java.math.BigDecimal;
import java.util.ArrayList;

public class FindAssetPopup extends StoreMapServiceState<MapSetupService, CustomToString<MapServiceDetailLayer>> {
	@Inject
	FeedbackService _feedback;
	@Inject
	ILoggingService _logging;

	private View _rootLayout;
	private final EditText _queryTextBox;
	private Context _context;
	private final ArrayList<MapSetupService> _mapServiceList;
	private SpatialReference _referenceToSearchWith;
	public IFunc<UserCredentials> GetUserCredentials;
	public IActionT<ArrayList<FindAssetItem>> onAssetsFound;
	private AlertDialog _dialog;

	/**
	 * Supplies the spinner text for each wrapped detail layer, which is its LayerName.
	 */
	IFuncT<MapServiceDetailLayer, String> mapDetailLayerToString = new IFuncT<MapServiceDetailLayer, String>() {
		@Override public String Do(final MapServiceDetailLayer mapServiceDetailLayer) {
			return mapServiceDetailLayer.LayerName;
		}
	};

	public FindAssetPopup(final Context context, MapActivity activity) {
		super(context);

		AndroidHelperMethods.RoboInject(context, this);

		_context = context;
		_rootLayout = LayoutInflater.from(_context).inflate(com.solrerix.tablet2.R.layout.findasset_popup, null);

		MapViewModel viewModel = activity.ViewModel;

		// Step 1, add all of the services
		_mapServiceList = new ArrayList<MapSetupService>();
		for (MapSetupService service : viewModel.getActiveMapSetupServiceList()) {
			ArrayList<MapServiceDetailLayer> layers = viewModel.getDetailLayersForService(service);
			if (layers == null || layers.size() == 0) {
				continue; // short-circuit on no layers
			}

			// only add services that have a common asset column
			for (MapServiceDetailLayer layer : layers) {
				if (!TextUtils.isEmpty(layer.AliasNameForCommonIdField)) {
					_mapServiceList.add(service);
					// The break stops a service from being added again when several of its layers
					// qualify.
					break;
				}
			}
		}

		setServiceSpinner((android.widget.Spinner) _rootLayout.findViewById(com.solrerix.tablet2.R.id.findasset_service));
		setFeatureSpinner((android.widget.Spinner) _rootLayout.findViewById(com.solrerix.tablet2.R.id.findasset_featuretype));
		_queryTextBox = (EditText) _rootLayout.findViewById(com.solrerix.tablet2.R.id.findasset_query);

		serviceTypeSpinner.setAdapter(new ArrayAdapter<MapSetupService>(context, android.R.layout.simple_list_item_1, _mapServiceList));

		// _dialog is created only in the else branch; without a qualifying service Show() shows
		// nothing.
		if (serviceTypeSpinner.getAdapter().getCount() == 0) {
			_feedback.InformUser("No detail layers were found. This feature requires detail layers to be configured.");
		} else {
			this.AddServiceChangeEvent(new IActionT<MapSetupService>() {
				@Override public void Do(MapSetupService service) {
					// anything w/ a layer name should be included
					ArrayList<MapServiceDetailLayer> layers = viewModel.getDetailLayersForService(service);
					// This filter checks LayerName only, so the spinner can list layers of this
					// service that have no common ID alias.
					layers = Linq.Where(layers, new IPredicate<MapServiceDetailLayer>() {
						@Override public boolean Evaluate(MapServiceDetailLayer item) {
							// only layers w/ names should be included
							return !TextUtils.isEmpty(item.LayerName);
						}
					});

					FindAssetPopup.this.featureTypeSpinner.setAdapter(new ArrayAdapter<CustomToString<MapServiceDetailLayer>>(
							FindAssetPopup.this._context, android.R.layout.simple_list_item_1, CustomToString.CreateFromArrayList(layers, FindAssetPopup.this.mapDetailLayerToString)));
				}
			});

			// Plain single-line text with suggestions off; the entered text becomes the value in
			// the where clause.
			_queryTextBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			_queryTextBox.setSingleLine();

			CreateDialog();
		}
	}

	private void CreateDialog() {
		_dialog = InstantiateAlertBuilder().create();
		// Keeps the keyboard closed when the dialog opens; the listener below sets pan mode on any
		// focus change, whether focus is gained or lost.
		_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Let the window pan for the keyboard once the text box is touched
		_queryTextBox.setOnFocusChangeListener((view, hasFocus) -> _dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
	}

	private AlertDialog.Builder InstantiateAlertBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setPositiveButton("Find", (dialog, whichButton) -> {
			// This is the feature type we are searching for.
			final MapServiceDetailLayer layer = this.getSelectedFeature().getItem();

			// The layer and the query text are read here on the UI thread before the task starts,
			// so later edits to the text box don't change this search.
			final String query = _queryTextBox.getText().toString();

			// For a string ID, single quotes are doubled and the text is quoted, so it's becomes
			// CommonIdFieldName LIKE 'it''s'. For a numeric ID, the trimmed text is parsed as a
			// BigDecimal, so " 1E3 " becomes LIKE 1000, and text that is not a number makes the
			// constructor throw NumberFormatException inside the task.
			AddFetchTask(() -> {
				// The text format where clause based on the layer, and query to plug into the template
				String clause = layer.CommonIdIsString
						? (layer.CommonIdFieldName + " LIKE '" + query.replace("'", "''") + "'")
						: (layer.CommonIdFieldName + " LIKE " + new BigDecimal(query.trim()).toPlainString());
				// Query the map service for the asset in question
				final MapSetupService service = getSelectedService();
				return QueryService.ExecuteQuery(layer.Url, clause, _referenceToSearchWith, service,
						GetUserCredentials.Do(), _logging, _feedback);
			}, featureSet -> {
				// Errors go to both the user and the log, and nothing reaches onAssetsFound in
				// that case.
				if (featureSet.Error != null) {
					_feedback.InformUser("A problem occurred while attempting to find Assets. See log for details.");
					_logging.Log("Map", "Find Assets", featureSet.Error);
					return;
				}

				// An empty graphics array counts as no match, the same as a null value.
				if (featureSet.Value != null && ((FeatureSet)featureSet.Value).getGraphics().length > 0) {
					// The ServiceId comes from the service selected when the result arrives, which
					// is read again from the spinner at that point.
					final FindAssetResult result = new FindAssetResult((FeatureSet)featureSet.Value, getSelectedService().ServiceId, layer);

					if (onAssetsFound != null) {
						onAssetsFound.Do(result.AssetList);
					}
				} else {
					_feedback.InformUser("No assets could be found.");
				}
			});
		});

		builder.setNegativeButton("Cancel", (dialog, whichButton) -> dialog.cancel());

		builder.setView(_rootLayout);
		return builder;
	}

	public void Show(SpatialReference spatialReference) {
		// Stored for the next Find; each call to Show replaces the reference used by later
		// queries.
		_referenceToSearchWith = spatialReference;
		if (_dialog != null)
			_dialog.show();
	}
}
