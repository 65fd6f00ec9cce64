/*
 * Builds a dialog that lists the attribute name/value pairs of an identified map feature. When a
 * detail layer is supplied, it also offers buttons to create a work order, request or inspection
 * for that feature while the app is offline. The constructor injects dependencies, inflates the
 * layout, fills the list and wires the buttons, and Show() then wraps that prepared view in an
 * AlertDialog. Each create handler checks the offline state and configuration, runs the creation
 * in a FetchTask, then opens a form on success or informs the user and logs on error. The handlers
 * share _attributes, _mapServiceDetailLayer, _inspectionTypes and the _progress indicator.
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
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.rest.communication.IOfflineStateProvider;
import com.solrerix.rest.core.Module;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.InspectionType;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.repositories.OfflineInspectionTypeSQLRepository;
import com.solrerix.tablet2.gis.services.CreateFromMapOfflineService;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.DefaultFormAndViewValidator;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/**
 * Callers construct it, which already builds all content, and then call Show() to display it.
 */
public class OfflineIdentifyResultsPopup {

	@Inject SessionVariablesProvider _RESTClientProvider;
	@Inject CreateFromMapOfflineService _createFromMapOfflineService;
	@Inject DefaultFormAndViewValidator _defaultFormAndViewValidator;
	@Inject FeedbackService _feedback;
	@Inject LoggingService _logging;
	@Inject OfflineInspectionTypeSQLRepository _offlineInspectionTypeSQLRepository;
	@Inject FormProvider _formProvider;
	@Inject ModuleProvider _moduleProvider;
	@Inject OfflineModuleViewRepository _offlineModuleViewRepository;
	@Inject IOfflineStateProvider _offlineStateProvider;
	@Inject DataOwnerRepository _ownerRepo;

	/**
	 * When non-empty, the work order button hands off to OfflineAddToWorkOrderPopup instead of
	 * creating a new work order directly.
	 */
	private ArrayList<OfflineObjectController> _workOrderControllers;
	/**
	 * Assigned only when SetupButtonPanel finds matching inspection types; otherwise it stays
	 * null, and the inspection button is never wired in that case.
	 */
	ArrayList<InspectionType> _inspectionTypes;
	Context _context;
	Map<String, Object> _attributes;
	MapServiceDetailLayer _mapServiceDetailLayer;
	private boolean _isBusy = false;
	private ListView _identifyList;
	private ImageView _btn_workorder;
	private ImageView _btn_request;
	private ImageView _btn_inspection;
	private View _rootLayout;
	/**
	 * Made visible in the constructor; hidden by ShowButtonPanel, by Show() and by every create
	 * callback when its result arrives.
	 */
	LoadingIndicator _progress;
	AlertDialog _alertDialog;

	public OfflineIdentifyResultsPopup(Context context, Map<String, Object> attributes, MapServiceDetailLayer mapServiceDetailLayer, ArrayList<OfflineObjectController> workOrderControllers)
	{
		_context = context;
		_workOrderControllers = workOrderControllers;
		// Injection must happen before SetupButtonPanel runs, because that method reads the
		// injected session provider and inspection type repository.
		AndroidHelperMethods.RoboInject(context, this);
		_attributes = attributes;
		_mapServiceDetailLayer = mapServiceDetailLayer;

		LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the view is attached later through the dialog builder's
		// setView in Show().
		_rootLayout = layoutInflater.inflate(R.layout.identify_results_popup, null);

		_identifyList = _rootLayout.findViewById(R.id.identify_listview);
		_progress = _rootLayout.findViewById(R.id.progress);
		_progress.setVisibility(View.VISIBLE);


		TextView headerText = _rootLayout.findViewById(R.id.identify_header);
		// Without a detail layer the header keeps whatever text the layout defines.
		if(_mapServiceDetailLayer != null)
			headerText.setText(_mapServiceDetailLayer.AssetInventoryDescription + " Details");

		ArrayList<IdentifyResultDetail> detailList = new ArrayList<IdentifyResultDetail>();

		// Rows follow the map's iteration order, and null values are shown as empty text, so
		// {ID=42, Name=null} becomes rows ("ID","42") and ("Name","").
		for(Map.Entry<String, Object> entry : attributes.entrySet())
		{
			if (entry.getValue() != null)
			{
				detailList.add(new IdentifyResultDetail(entry.getKey(), entry.getValue().toString()));
			}
			else
			{
				detailList.add(new IdentifyResultDetail(entry.getKey(), ""));
			}
		}

		IdentifyResultDetail[] array = detailList.toArray(new IdentifyResultDetail[detailList.size()]);

		// Values the adapter treats as links open through a generic ACTION_VIEW intent, so any
		// installed app that handles the URL can show it.
		_identifyList.setAdapter(new ListAdapterIdentifyResultDetails(_context, array, url -> {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			_context.startActivity(browserIntent);
		}));

		// With no detail layer no button panel is shown, and the progress indicator stays visible
		// until Show() hides it.
		if(_mapServiceDetailLayer != null)
			SetupButtonPanel();
	}

	private void SetupButtonPanel()
	{
		// Inspection types are matched on both the detail layer's URL and the current REST
		// client's AutoNumber, so types belonging to other clients are excluded.
		int clientID = _RESTClientProvider.getCurrentRestClient().AutoNumber;
		ArrayList<InspectionType> types = _offlineInspectionTypeSQLRepository.GetAllFor(x -> x.DetailLayerUrl.equals(_mapServiceDetailLayer.Url) && x.ClientID == clientID);
		if(types.size() > 0)
		{
			_inspectionTypes = types;
			ShowButtonPanel(true);
		}
		else
			ShowButtonPanel(false);
	}

	/**
	 * The work order and request buttons are always shown; the inspection button only when
	 * matching types exist.
	 */
	private void ShowButtonPanel(boolean includeInspectionButton)
	{
		LinearLayout buttonPanel = _rootLayout.findViewById(R.id.btn_panel);

		_btn_workorder = _rootLayout.findViewById(R.id.btn_workorder);
		_btn_workorder.setOnClickListener(CreateWO_OnClick);
		_btn_workorder.setVisibility(View.VISIBLE);

		_btn_request = _rootLayout.findViewById(R.id.btn_request);
		_btn_request.setOnClickListener(CreateRequest_OnClick);
		_btn_request.setVisibility(View.VISIBLE);

		if(includeInspectionButton) {
			_btn_inspection = _rootLayout.findViewById(R.id.btn_inspection);
			_btn_inspection.setOnClickListener(CreateInspection_OnClick);
			_btn_inspection.setVisibility(View.VISIBLE);
		}

		buttonPanel.setVisibility(View.VISIBLE);
		_progress.setVisibility(View.GONE);
	}

	/**
	 * Checks run in this order: offline state, default category, default form for module 48, then
	 * either the add-to popup or a background create.
	 */
	View.OnClickListener CreateWO_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if(!_offlineStateProvider.getIsOffline())
			{
				_feedback.InformUser("The dashboard is currently online. You must take the dashboard offline to add data.");
				return;
			}

			if(_mapServiceDetailLayer.DefaultCategoryCode == null)
			{
				_feedback.InformUser("A category cannot be found. Unable to create Work Order.");
				return;
			}

			final String defaultCategoryID = _mapServiceDetailLayer.DefaultCategoryCode;
			// Objects.toString with a null default yields null when the alias field is absent or
			// its value is null, and that null is then passed on as the common ID.
			final String commonID = Objects.toString(_attributes.get(_mapServiceDetailLayer.AliasNameForCommonIdField), null);

			boolean hasDefaultView = false;
			// A ModuleNotInListException leaves hasDefaultView false, so it is reported as a
			// missing default form.
			try {
				hasDefaultView = _defaultFormAndViewValidator.HasDefaultForm(48, true);
			} catch (ModuleProvider.ModuleNotInListException e) {
				//Intentionally empty
			}

			if(!hasDefaultView)
			{
				_feedback.InformUser("No default form found for work orders.");
				_logging.Log("Informative", "Map", "Create Work Order", "No Default Form For Work Orders.");
				return;
			}

			// With existing work order controllers, the user chooses from them in a popup that
			// receives the category, module and common ID; otherwise a new work order is created.
			if(_workOrderControllers.size() > 0)
				new OfflineAddToWorkOrderPopup(_context, _workOrderControllers, defaultCategoryID, _mapServiceDetailLayer.ModuleId, null, false, commonID).Show();
			else
				new FetchTask<OfflineObjectKey>(_context) {

					@Override
					protected OfflineObjectKey Get() throws Exception {
						// Unlike the request path, the asset inventory ID comes from the module
						// looked up by the layer's ModuleId, not from the layer itself.
						Module woModule = _moduleProvider.GetModuleBy(_mapServiceDetailLayer.ModuleId).Content;
						return _createFromMapOfflineService.CreateWorkOrderFrom( defaultCategoryID, woModule.AssetInventoryId, new String[] { commonID } );
					}

					@Override
					protected void resultReceived(FetchTaskResult<OfflineObjectKey> result) {
						// Hides this popup's own progress indicator whether creation succeeded or
						// failed.
						_progress.setVisibility(View.GONE);

						if(result.Error != null)
						{
							_feedback.InformUser("There was a problem creating the work order. See log for details.");
							_logging.Log("Offline Map", "Create Work Order", result.Error);
						}
						else
						{
							//if successful
							_formProvider.ShowDefaultForm(_context, result.Value);

						}
					}
				}.executeInParallel();
		};
	};

	View.OnClickListener CreateRequest_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if(!_offlineStateProvider.getIsOffline())
			{
				_feedback.InformUser("The dashboard is currently online. You must take the dashboard offline to add data.");
				return;
			}

			if(_mapServiceDetailLayer.DefaultCategoryCode == null)
			{
				_feedback.InformUser("A category cannot be found. Unable to create Request.");
				return;
			}

			boolean hasDefaultView = false;
			try {
				// Same default form check as for work orders, but for module 50; a swallowed
				// exception again counts as no form.
				hasDefaultView = _defaultFormAndViewValidator.HasDefaultForm(50, true);
			} catch (ModuleProvider.ModuleNotInListException e) {
				//Intentionally empty
			}

			if(!hasDefaultView)
			{
				_feedback.InformUser("No default form found for requests.");
				_logging.Log("Informative", "Map", "Create Request", "No Default Form For Requests.");
				return;
			}

			final String defaultCategoryID = _mapServiceDetailLayer.DefaultCategoryCode;
			// Requests take the asset inventory ID straight from the detail layer.
			final int assetInventoryID = _mapServiceDetailLayer.AssetInventoryId;
			final String commonID = Objects.toString(_attributes.get(_mapServiceDetailLayer.AliasNameForCommonIdField), null);

			new FetchTask<OfflineObjectKey>(_context) {

				@Override
				protected OfflineObjectKey Get() throws Exception {
					// The service returns a list; only the first key is used to open the form.
					return _createFromMapOfflineService.CreateRequestFrom( defaultCategoryID, assetInventoryID, new String[] { commonID } ).get(0);
				}

				@Override
				protected void resultReceived(FetchTaskResult<OfflineObjectKey> result) {
					_progress.setVisibility(View.GONE);

					if(result.Error != null)
					{
						_feedback.InformUser("There was a problem creating the request. See log for details.");
						_logging.Log("Offline Map", "Create Request", result.Error);
					}
					else
					{
						//if successful
						_formProvider.ShowDefaultForm(_context, result.Value);
					}
				}
			}.executeInParallel();
		};
	};

	View.OnClickListener CreateInspection_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if(!_offlineStateProvider.getIsOffline())
			{
				_feedback.InformUser("The dashboard is currently online. You must take the dashboard offline to add data.");
				return;
			}

			// Only the key's presence is checked, so a key mapped to null passes and yields a null
			// common ID below.
			if(!_attributes.containsKey(_mapServiceDetailLayer.AliasNameForCommonIdField))
			{
				_feedback.InformUser("The Alias Name for the Common ID field is not configured. Cannot create inspection.");
				return;
			}

			// More than one type shows a chooser dialog and exactly one proceeds directly; zero
			// does nothing, though the button is only wired when at least one type exists.
			if(_inspectionTypes.size() > 1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View popupView = inflater.inflate(R.layout.inspection_popup, null);
				builder.setView(popupView);

				final ListView inspectionList = popupView.findViewById(R.id.inspectiontype_list);
				inspectionList.setAdapter(new ArrayAdapter<InspectionType>(_context, android.R.layout.simple_list_item_1, _inspectionTypes));

				final LoadingIndicator progress = popupView.findViewById(R.id.progress);

				// Cancel only hides the chooser's own indicator; the dialog then closes.
				builder.setNegativeButton("Cancel", (dialog, name) -> progress.setVisibility(View.GONE));

				final AlertDialog alert = builder.create();

				// The chooser is dismissed first, then the chosen type's view is resolved by its
				// ViewUrl, falling back to its module's default view.
				inspectionList.setOnItemClickListener((parent, view, position, id) -> {
					alert.dismiss();
					InspectionType selection = (InspectionType) inspectionList.getItemAtPosition(position);
					final String commonID = Objects.toString(_attributes.get(_mapServiceDetailLayer.AliasNameForCommonIdField), null);

					OfflineModuleView moduleView = _offlineModuleViewRepository.getViewBy(selection.ViewUrl);
					if(moduleView == null)
						moduleView = _offlineModuleViewRepository.getDefaultViewFor(selection.ModuleId);
					if(moduleView == null)
					{
						_feedback.InformUser("Unable to create inspection due to missing view.");
						return;
					}

					boolean hasDefaultView = false;
					try {
						// Here any exception is caught and logged, then treated the same as a
						// missing default form.
						hasDefaultView = _defaultFormAndViewValidator.HasDefaultForm(selection.ModuleId, true);
					} catch (Exception e)
					{
						_logging.Log("Map", "Create Inspection", e);
					}

					if(!hasDefaultView)
					{
						_feedback.InformUser("No default form found for inspection.");
						_logging.Log("Informative", "Map", "Create Inspection", "No Default Form For Inspection.");
						return;
					}

					final OfflineModuleView finalModuleView = moduleView;
					new FetchTask<OfflineObjectKey>(_context) {

						@Override
						protected OfflineObjectKey Get() throws Exception {
							// The DataLifeID comes from the resolved view, so the fallback view's
							// ID is used when the type's own ViewUrl had no match.
							return _createFromMapOfflineService.CreateInspectionFrom( finalModuleView.DataLifeID, selection, commonID ).get(0);
						}

						@Override
						protected void resultReceived(FetchTaskResult<OfflineObjectKey> result) {
							// Hides the main popup's indicator, not the chooser's, which has
							// already been dismissed.
							_progress.setVisibility(View.GONE);

							if(result.Error != null)
							{
								_feedback.InformUser("There was a problem creating the inspection. See log for details.");
								_logging.Log("Offline Map", "Create Inspection", result.Error);
							}
							else
							{
								//if successful
								_formProvider.ShowSpecificForm(_context, finalModuleView, null, result.Value);
							}
						}
					}.executeInParallel();

				});

				alert.show();
			}
			else if(_inspectionTypes.size() == 1)
			{
				// Same steps as a chooser selection, without showing the chooser.
				final InspectionType selection = _inspectionTypes.get(0);
				final String commonID = Objects.toString(_attributes.get(_mapServiceDetailLayer.AliasNameForCommonIdField), null);

				OfflineModuleView moduleView = _offlineModuleViewRepository.getViewBy(selection.ViewUrl);
				if(moduleView == null)
					moduleView = _offlineModuleViewRepository.getDefaultViewFor(selection.ModuleId);
				if(moduleView == null)
				{
					_feedback.InformUser("Unable to create inspection due to missing view.");
					return;
				}

				boolean hasDefaultView = false;
				try {
					hasDefaultView = _defaultFormAndViewValidator.HasDefaultForm(selection.ModuleId, true);
				} catch (Exception e)
				{
					_logging.Log("Map", "Create Inspection", e);
				}

				if(!hasDefaultView)
				{
					_feedback.InformUser("No default form found for inspection.");
					_logging.Log("Informative", "Map", "Create Inspection", "No Default Form For Inspection.");
					return;
				}

				final OfflineModuleView finalModuleView = moduleView;
				new FetchTask<OfflineObjectKey>(_context) {

					@Override
					protected OfflineObjectKey Get() throws Exception {
						return _createFromMapOfflineService.CreateInspectionFrom( finalModuleView.DataLifeID, selection, commonID ).get(0);
					}

					@Override
					protected void resultReceived(FetchTaskResult<OfflineObjectKey> result) {
						_progress.setVisibility(View.GONE);

						if(result.Error != null)
						{
							_feedback.InformUser("There was a problem creating the inspection. See log for details.");
							_logging.Log("Offline Map", "Create Inspection", result.Error);
						}
						else
						{
							//if successful
							_formProvider.ShowSpecificForm(_context, finalModuleView, null, result.Value);
						}
					}
				}.executeInParallel();
			}

		}
	};

	View.OnClickListener Relate_OnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_feedback.InformUser("Not yet implemented.");
		}
	};

	/**
	 * Each call builds a new dialog around the same root view and replaces _alertDialog; the Close
	 * button's empty handler leaves closing to the dialog's default dismiss.
	 */
	public void Show()
	{
		AlertDialog.Builder popupBuilder = new AlertDialog.Builder(_context);
		popupBuilder.setView(_rootLayout);
		_alertDialog = popupBuilder.create();
		_alertDialog.setButton("Close", (dialog, which) -> {});
		_alertDialog.show();

		_progress.setVisibility(View.GONE);
	}
}
