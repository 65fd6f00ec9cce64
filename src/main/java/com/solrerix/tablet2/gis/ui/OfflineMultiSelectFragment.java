/*
 * Keeps a list of map features picked for bulk work, each paired with a highlight graphic on a
 * shared GraphicsLayer, and turns that list into offline work orders, requests or inspections.
 * onCreateView must run first, because the list adapter's constructor is what assigns
 * _arrayAdapter and it also loads _userSettings. SetNeededItems then supplies the map
 * collaborators, and SetDetailLayer supplies the layer whose CommonIdFieldName every lookup uses.
 * AddToMultiSelectList feeds features in. The adapter rows and their remove buttons edit the list.
 * The create handlers read the ids through getSelectedCommonIds, pass them to
 * CreateFromMapOfflineService inside a FetchTask, and report the result or open a form.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.CompositeSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.ags.query.Query;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.UserSettings;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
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
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;
import com.solrerix.tablet2.ui.modules.DefaultFormAndViewValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class OfflineMultiSelectFragment extends ListFragment implements IHaveEnableDisableState {
	/**
	 * Pairs a selected feature with the graphic drawn for it and the id the graphics layer
	 * returned for that graphic. OnEnable overwrites GraphicID when it re-adds the graphic.
	 */
	class IdentifyResultAndGraphic
	{
		Feature FeatureResult;
		Graphic graphic;
		int GraphicID;
	}
	
	/**
	 * Invoked with mapHighlightListener when the box-select button turns highlighting on.
	 * onEndHighlightSelector is invoked from DisableHighlighting. Either may be null, and both are
	 * null-checked before use.
	 */
	public IActionT<MultiSelectHighlightListener> OnBeginHighlightSelector;
	public IAction onEndHighlightSelector;
	
	@Inject
	OfflineInspectionTypeSQLRepository _offlineInspectionTypeSQLRepository;
	@Inject
	CreateFromMapOfflineService _createFromMapOfflineService;
	@Inject
	ILoggingService _logging;
	@Inject
	FeedbackService _feedback;
	@Inject
	UserSettingsSQLRepository _userSettingsSQLRepository;
	@Inject
	ICurrentUserProvider _currentUserProvider;
	@Inject
	ICurrentRestClientProvider _currentRestClientProvider;
	@Inject
	DataOwnerRepository _ownerRepo;
	@Inject
	FormProvider _formProvider;
	@Inject
	OfflineModuleViewRepository _offlineModuleViewRepository;
	@Inject
	ModuleProvider _moduleProvider;
	@Inject
	DefaultFormAndViewValidator _defaultFormAndViewValidator;
	@Inject
	IOfflineStateProvider _offlineStateProvider;
	
	/**
	 * Set by SetNeededItems, not by onCreateView. Every dialog and FetchTask in the create
	 * handlers is built on it.
	 */
	Context _context;
	public LoadingIndicator _progress = null;
	private TextView _typeText;
	private TextView _countText;
	MapServiceDetailLayer _mapServiceDetailLayer;
	ArrayList<InspectionType> _inspectionTypes;
	/**
	 * Guards CreateInspectionForInspectionType, so a tap made while a confirmation or a task is
	 * pending does nothing. It is reset on No, on cancel, on a missing view and when the task
	 * result arrives.
	 */
	boolean _isBusy = false;
	MultiSelectListAdapter _arrayAdapter;
	private MenuItem _multiSelectButton;
	private ImageView _btn_multiCreateInspection;
	private ImageView _btn_MultiSelectBox;
	private TextView _noneLabel;
	private GraphicsLayer _graphicsLayer;
	MultiSelectHighlightListener mapHighlightListener;
	private UserSettings _userSettings;
	/**
	 * When non-empty, the work order button opens the add-to-work-order popup instead of creating
	 * a new work order.
	 */
	ArrayList<OfflineObjectController> _workOrderControllers = new ArrayList<>();
	
	private String _displayFieldName;
	
	/**
	 * Toggle state of the box-select button, flipped by highlightSelector_clickListener and
	 * cleared by DisableHighlighting.
	 */
	Boolean currentlyMultiHighLighting = false;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Injection must come first: the user settings lookup at the end of this method uses
		// injected repositories.
		AndroidHelperMethods.RoboInject(this);
		
		View view = inflater.inflate(R.layout.multiselect_fragment, null);
		view.setBackgroundResource(R.drawable.border_background);
		
		// Building this adapter also assigns _arrayAdapter, through the adapter's constructor,
		// which every other method reads.
		setListAdapter(new OfflineMultiSelectFragment.MultiSelectListAdapter(getActivity()));
		
		((ImageView)view.findViewById(R.id.multiselect_createworkorder)).setOnClickListener(MultiSelectCreateWorkOrder_Clicked);
		((ImageView)view.findViewById(R.id.multiselect_createrequest)).setOnClickListener(MultiSelectCreateRequest_Clicked);
		_btn_multiCreateInspection = (ImageView)view.findViewById(R.id.multiselect_createinspection);
		_btn_multiCreateInspection.setOnClickListener(MultiSelectCreateInspection_Clicked);
		((ImageView)view.findViewById(R.id.multiselect_close)).setOnClickListener(MultiSelectClose_Clicked);
		_btn_MultiSelectBox = (ImageView)view.findViewById(R.id.select_many_box);
		_btn_MultiSelectBox.setOnClickListener(highlightSelector_clickListener);
		
		_progress = (LoadingIndicator)view.findViewById(R.id.multiselect_progress);
		_countText = (TextView)view.findViewById(R.id.multiselect_count);
		_countText.setText("0");
		_noneLabel = (TextView)view.findViewById(R.id.multiselect_nonelabel);
		_typeText = (TextView)view.findViewById(R.id.multiselect_typetext);
		
		// The settings are looked up by current user and by the rest client's AutoNumber. Their
		// SelectionColor colours every highlight graphic drawn in AddToMultiSelectList.
		_userSettings = _userSettingsSQLRepository.GetBy(_currentUserProvider.getCurrentUser(), _currentRestClientProvider.getCurrentRestClient().AutoNumber);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(getListView());
	}
	
	/**
	 * Renders each selected feature as a row with a remove button. Its backing list is the
	 * selection itself.
	 */
	class MultiSelectListAdapter extends ArrayAdapter<IdentifyResultAndGraphic>
	{
		private Context _context;

		public MultiSelectListAdapter(Context context) {
			super(context, R.layout.multiselect_item);
			_context = context;
			// Publishes this instance to the enclosing fragment, so _arrayAdapter is only non-null
			// after the adapter is constructed.
			_arrayAdapter = this;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
		
			// Reuses a recycled row when the list offers one, and inflates only when none is
			// given.
			if(row == null) {
			     LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			     row = inflater.inflate(R.layout.multiselect_item, null);
			}
			
			TextView textLabel = (TextView)row.findViewById(R.id.multiselect_item);
		      
			final IdentifyResultAndGraphic item = _arrayAdapter.getItem(position);
			
			// The label is the feature's value for _displayFieldName. A missing or null attribute
			// shows the text "Null".
			Object value = item.FeatureResult.getAttributeValue(_displayFieldName);
			Object displayValue = (value != null) ? value.toString() : "Null";
			
			textLabel.setText(displayValue.toString());
			textLabel.setHeight(AndroidHelperMethods.GetPixelsFromDPI(_context, 50));
			((ImageView)row.findViewById(R.id.btn_remove)).setOnClickListener(new View.OnClickListener() {
				
				// Removes the item from the list, then removes its graphic by the id stored with
				// it, and then refreshes the empty label and the count.
				@Override
				public void onClick(View textView) {
					// remove item from arraylist
					_arrayAdapter.remove(item);
					
					// remove item from graphic on map
					_graphicsLayer.removeGraphic(item.GraphicID);
					
					if(_arrayAdapter.getCount() == 0){
						_noneLabel.setVisibility(View.VISIBLE);
					}
					
					_countText.setText(String.valueOf(_arrayAdapter.getCount()));
				}
				});
			
			return row;
		}

	}
		
	/**
	 * Adds features to the selection, skipping any whose common id is already listed by a linear
	 * scan of the adapter. For each new feature it draws a graphic and stores that graphic's id.
	 * For example, with ids 7 and 9 listed, adding features with ids 9, null and 12 adds only 12,
	 * skips 9 silently, reports "1 item(s)…" and sets the count to 3.
	 */
	public void AddToMultiSelectList(ArrayList<Feature> featureList){
		
		int commonIDNullCount = 0;
		
		for (Feature mapping : featureList) {
			// check if common id field is not empty
			Object commonId = mapping.getAttributeValue(_mapServiceDetailLayer.CommonIdFieldName);
			Object aliasValue = null;
			if(commonId == null){
				commonIDNullCount++;
			}
			else{
				Boolean isAlreadyAdded = false;
				
				for(int i = 0; i < _arrayAdapter.getCount(); i++){
					Object id = _arrayAdapter.getItem(i).FeatureResult.getAttributeValue(_mapServiceDetailLayer.CommonIdFieldName);
					if(commonId.equals(id)){
						isAlreadyAdded = true;
						break;
					}
				}
				
				if(!isAlreadyAdded)
				{
					aliasValue = mapping.getAttributeValue(_mapServiceDetailLayer.AliasNameForCommonIdField);
					
					// The first added item hides the "none" label.
					if(_noneLabel.getVisibility() == View.VISIBLE){
						_noneLabel.setVisibility(View.GONE);
					}
					
					HashMap<String, Object> attr = new HashMap<String, Object>();
					// The graphic carries one attribute, "data", built from the alias field name
					// and that feature's alias value.
					attr.put("data", _mapServiceDetailLayer.AliasNameForCommonIdField + " - " +  aliasValue);
					// create graphic on map
					Symbol symbol = null;
					Geometry geom = mapping.getGeometry();
					Graphic graphic;
					// The symbol depends on geometry type: a selection-coloured fill for polygons,
					// a 6-wide line for polylines and a composite marker for points.
					switch (geom.getType()) 
					{
						case POLYGON:
							symbol = new SimpleFillSymbol(_userSettings.SelectionColor);
							break;
						case POLYLINE:
							symbol = new SimpleLineSymbol(_userSettings.SelectionColor, 6f);
							break;
						case POINT:
							// A point is drawn as a transparent 50-size circle with a 10-wide
							// selection-coloured ring, with a filled 20-size dot layered over it.
							SimpleMarkerSymbol outerCircle = new SimpleMarkerSymbol(Color.TRANSPARENT, 50, SimpleMarkerSymbol.STYLE.CIRCLE);
							outerCircle.setOutline(new SimpleLineSymbol(_userSettings.SelectionColor, 10f));
							
							SimpleMarkerSymbol innerCircle = new SimpleMarkerSymbol(_userSettings.SelectionColor, 20, SimpleMarkerSymbol.STYLE.CIRCLE);			
							
							ArrayList<Symbol> symbolList = new ArrayList<Symbol>();
							symbolList.add(outerCircle);
							symbolList.add(innerCircle);
							symbol = new CompositeSymbol(symbolList);
							break;
					}
					

					graphic = new Graphic(geom, symbol, attr);
			    	 
			  	  	// This id is kept so the row's remove button and onListItemClick can address
			  	  	// this exact graphic later.
			  	  	int graphicID = _graphicsLayer.addGraphic(graphic);
			  	  	
			 		// add to arraylist of data
			 		IdentifyResultAndGraphic data = new IdentifyResultAndGraphic();
			 		data.FeatureResult = mapping;
			 		data.GraphicID = graphicID;
			 		data.graphic = graphic;
			 		
			 		_arrayAdapter.add(data);
				}
			}
		}
		
		
		// Features without a common id are only counted in the loop, so the user gets one message
		// for the whole batch.
		if(commonIDNullCount > 0){
			_feedback.InformUser(commonIDNullCount + " item(s) have an empty common id field and were not added to the selection.");
		}
		
		_countText.setText(String.valueOf(_arrayAdapter.getCount()));
	}

	/**
	 * Stores the map-side collaborators and reloads the inspection types. GetInspectionTypes
	 * filters on _mapServiceDetailLayer.Url. It then clears the selection and builds a new
	 * highlight listener whose produced Query is forwarded to onQueryCreated.
	 */
	public void SetNeededItems(GraphicsLayer graphicsLayer, MenuItem multiSelectButton, Context context, ArrayList<OfflineObjectController> workOrderControllers, String displayFieldName,  MapView mapView, IActionT<Query> onQueryCreated){
		_graphicsLayer = graphicsLayer;
		_multiSelectButton = multiSelectButton;
		_context = context;
		_workOrderControllers = workOrderControllers;
		_displayFieldName = displayFieldName;
		
		GetInspectionTypes();
		Clear();
		
		mapHighlightListener = new MultiSelectHighlightListener(context, mapView, graphicsLayer);
		mapHighlightListener.onQueryCreated = onQueryCreated;
	}
	
	/**
	 * The layers are compared by reference. Passing the current layer returns false and keeps the
	 * selection. A different layer clears it, because the listed ids were read with the previous
	 * layer's CommonIdFieldName. This does not reload _inspectionTypes.
	 */
	public boolean SetDetailLayer(MapServiceDetailLayer layer){
		if(layer == _mapServiceDetailLayer){
			return false;
		}
		
		_mapServiceDetailLayer = layer;
		_typeText.setText(layer.toString());
		Clear();
		return true;
	}
	
	/**
	 * Restores the button image, notifies the listener and clears the flag. Clear calls it, so
	 * every clear also ends box-select mode.
	 */
	private void DisableHighlighting() {
		_btn_MultiSelectBox.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.multi_select));
		if(onEndHighlightSelector != null)
			onEndHighlightSelector.Do();
		currentlyMultiHighLighting = false;
	}
	
	/**
	 * Reports completion at once with true. The selection and its graphics are left untouched.
	 */
	@Override
	public void OnDisable(IActionT<Boolean> onComplete) {
		if(onComplete != null)
			onComplete.Do(true);
	}

	@Override
	public void OnEnable() {
		// draw graphics to map
		for(int i = 0; i < _arrayAdapter.getCount(); i++){
			IdentifyResultAndGraphic item = _arrayAdapter.getItem(i);
			int graphicID = _graphicsLayer.addGraphic(item.graphic);
			item.GraphicID = graphicID;
		}
	}
	
	/**
	 * Ids come back in list order, as text; a missing common id attribute gives null.
	 */
	String[] getSelectedCommonIds(){
		String[] commonIDsToAdd = new String[_arrayAdapter.getCount()];
		for (int i = 0; i < _arrayAdapter.getCount(); i++) {
			// Objects.toString with a null default turns, for example, an Integer 7 into "7" and
			// an absent attribute into null.
			commonIDsToAdd[i] = Objects.toString(_arrayAdapter.getItem(i).FeatureResult.getAttributes().get(_mapServiceDetailLayer.CommonIdFieldName), null);
		}

		return commonIDsToAdd;
	}
	
	/**
	 * Asks for confirmation. On Yes it dismisses the type picker and resolves the module view:
	 * first the one matching the type's ViewUrl, then the module's default view. It then creates
	 * the inspections in a FetchTask. Get produces the created keys, and resultReceived reports
	 * either an error or the outcome.
	 */
	void CreateInspectionForInspectionType(final InspectionType inspectionType, final LoadingIndicator loadingIndicator, final AlertDialog multiInspectionPopup, final String[] commonIdsToAdd){
		if(!_isBusy)
		{
			// Set before the dialog opens. Each exit path, including cancel, must clear it, or
			// every later call is ignored.
			_isBusy = true;
			// This is the picker popup's indicator. The fragment-level _progress is shown
			// separately once Yes is pressed.
			loadingIndicator.setVisibility(View.VISIBLE);
			AlertDialog.Builder alert = new AlertDialog.Builder(_context);

			alert.setTitle("Create Inspections");
			alert.setMessage("Are you sure you want to create inspections for the selected records?");

			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							
				public void onClick(DialogInterface dialog, int whichButton) {
					if(multiInspectionPopup != null)
						multiInspectionPopup.dismiss();
					_progress.setVisibility(View.VISIBLE);
											
					OfflineModuleView moduleView = _offlineModuleViewRepository.getViewBy(inspectionType.ViewUrl);
					if(moduleView == null) {
						moduleView = _offlineModuleViewRepository.getDefaultViewFor(inspectionType.ModuleId);
					}
					
					if(moduleView == null) {
						_isBusy = false;
						_progress.setVisibility(View.GONE);
						_feedback.InformUser("Unable to create inspection due to missing view.");
						return;
					}
					
					final OfflineModuleView finalModuleView = moduleView;
					
					new FetchTask<ArrayList<OfflineObjectKey>>(_context)
					{			
						@Override
						protected ArrayList<OfflineObjectKey> Get() throws Exception {
							return _createFromMapOfflineService.CreateInspectionFrom(finalModuleView.DataLifeID, inspectionType, commonIdsToAdd);
						}
				
						@Override
						protected void resultReceived(FetchTaskResult<ArrayList<OfflineObjectKey>> result) {		
							_isBusy = false;
							_progress.setVisibility(View.GONE);
							
							if(result.Error != null)
							{
								_feedback.InformUser("There was a problem creating the inspection. See log for details.");
								_logging.Log("Offline Map", "Create Inspection", result.Error);
								return;
							}
							
							// Compares the adapter's count at the moment the result arrives with
							// the number of keys returned. For example, 5 listed and 4 keys gives
							// the partial-success message.
							if(_arrayAdapter.getCount() == result.Value.size())
								_feedback.InformUser("Inspections created successfully.");
							else
								_feedback.InformUser("Inspections created successfully. Inspections could not be created for all assets.");
							
			            	// Only a one-asset request that produced exactly one key opens the new
			            	// inspection's form directly.
			            	if(commonIdsToAdd.length == 1 && result.Value.size() == 1){
				            	_formProvider.ShowSpecificForm(_context, finalModuleView, null, result.Value.get(0));
				            }
						}
					}.executeInParallel();
				}
			});

			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
					_isBusy = false;
					loadingIndicator.setVisibility(View.GONE);
					dialog.dismiss();
				}
			});
			// Dismissing the dialog without a button resets the busy flag just as No does.
			alert.setOnCancelListener(dialog -> {
				_isBusy = false;
				loadingIndicator.setVisibility(View.GONE);
			});

			alert.show();
		}
		
	}

	/**
	 * Only hides this fragment through a fragment transaction. Nothing here shows it again.
	 */
	private void ToggleMultiSelectFragment(){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.hide(this);
		ft.commit();
	}
	
	/**
	 * Alternates between starting box-select, which hands mapHighlightListener to
	 * OnBeginHighlightSelector, and ending it through DisableHighlighting.
	 */
	View.OnClickListener highlightSelector_clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!currentlyMultiHighLighting){
				_btn_MultiSelectBox.setBackgroundDrawable(getResources().getDrawable(R.drawable.multi_select_selected));
				if(OnBeginHighlightSelector != null)
		    		OnBeginHighlightSelector.Do(mapHighlightListener);
				currentlyMultiHighLighting = true;
			} else {
				DisableHighlighting();
			}
		}
	};
	
	/**
	 * Checks run in this order: offline state, the layer's category code, then the default form
	 * check for module 48. A ModuleNotInListException leaves hasDefaultForm false, so it is
	 * reported as no default form. An empty selection then does nothing, with no message.
	 */
	View.OnClickListener MultiSelectCreateWorkOrder_Clicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!_offlineStateProvider.getIsOffline()){
				_feedback.InformUser("The dashboard is currently online. You must take the dashboard offline to add data.");
    			return;
    		}
			
			if(_mapServiceDetailLayer.DefaultCategoryCode == null){
    			_feedback.InformUser("A category cannot be found. Unable to create Work Order.");
    			return;
    		}

        	Boolean hasDefaultForm = false;        		
    		try {
    			hasDefaultForm = _defaultFormAndViewValidator.HasDefaultForm(48, true);
			} catch (ModuleProvider.ModuleNotInListException e) {}
    		
    		if(!hasDefaultForm){
    			_feedback.InformUser("No default form found for work orders.");
    			_logging.Log("Informative", "Map", "Create Work Order", "No Default Form For Work Orders.");
    			return;
    		}
			
			final String categoryCode = _mapServiceDetailLayer.DefaultCategoryCode;
			if(_arrayAdapter.getCount() > 0)
			{				
				if(_workOrderControllers.size() > 0){
					// With existing work order controllers, the ids go to the add-to-work-order
					// popup instead of the create dialog below.
					new OfflineAddToWorkOrderPopup(_context, _workOrderControllers, categoryCode, _mapServiceDetailLayer.ModuleId, null, true, getSelectedCommonIds()).Show();
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(_context);

					alert.setTitle("Create Work Order");
					alert.setMessage("Are you sure you want to create a work order for the selected records?");

					alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									
						public void onClick(DialogInterface dialog, int whichButton) {
	
							_progress.setVisibility(View.VISIBLE);
							final String[] selectedCommonIds = getSelectedCommonIds();
													
							new FetchTask<OfflineObjectKey>(_context)
							{		
								@Override
								protected OfflineObjectKey Get() throws Exception {
									// The asset inventory id comes from the layer's module here.
									// The request handler instead uses the layer's own
									// AssetInventoryId.
									Module module = _moduleProvider.GetModuleBy(_mapServiceDetailLayer.ModuleId).Content;
									// The ids are read when Yes is pressed, not when Get
									// runs.
									return _createFromMapOfflineService.CreateWorkOrderFrom(categoryCode, module.AssetInventoryId, selectedCommonIds);
								}
						
								@Override
								protected void resultReceived(FetchTaskResult<OfflineObjectKey> result) {		
									_progress.setVisibility(View.GONE);
									
									if(result.Error != null)
									{
										_feedback.InformUser("There was a problem creating the work order. See log for details.");
										_logging.Log("Offline Map", "Create Work Order", result.Error);
										return;
									}
									
									// One work order is created for all selected ids, and its
									// default form is opened for the returned key.
									_formProvider.ShowDefaultForm(_context, result.Value);
								}
							}.executeInParallel();
						}
					});
	
					alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { 
						dialog.dismiss();
						} // End of onClick(DialogInterface dialog, int whichButton)
					});
					alert.show();
				}
			}
		}
	};	
	
	/**
	 * Checks offline state, the category code and the default view for module 50. Any exception
	 * from the view check is logged and treated as no default view. An empty selection then does
	 * nothing.
	 */
	View.OnClickListener MultiSelectCreateRequest_Clicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!_offlineStateProvider.getIsOffline()) {
				_feedback.InformUser("The dashboard is currently online. You must take the dashboard offline to add data.");
    			return;
    		}
			
			if(_mapServiceDetailLayer.DefaultCategoryCode == null){
    			_feedback.InformUser("A category cannot be found. Unable to create Request.");
    			return;
    		}
			
			final String categoryCode = _mapServiceDetailLayer.DefaultCategoryCode;
			final int assetInventoryId = _mapServiceDetailLayer.AssetInventoryId;
			
			Boolean hasDefaultForm = false;        		
			try {
				hasDefaultForm = _defaultFormAndViewValidator.HasDefaultView(50, true);
			}catch (Exception e){
				_logging.Log("Map", "Create Request", e);
			}
			
    		if (! hasDefaultForm){
    			_feedback.InformUser("No default form found for request.");
    			_logging.Log("Informative", "Map", "Create Request", "No Default Form For Request.");
    			return;
    		}
    		
			if(_arrayAdapter.getCount() > 0)
			{				
				AlertDialog.Builder alert = new AlertDialog.Builder(_context);

				alert.setTitle("Create Request");
				alert.setMessage("Are you sure you want to create requests for the selected records?");

				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								
					public void onClick(DialogInterface dialog, int whichButton) {
						_progress.setVisibility(View.VISIBLE);
												
						new FetchTask<ArrayList<OfflineObjectKey>>(_context)
						{		
							@Override
							protected ArrayList<OfflineObjectKey> Get() throws Exception {
								// Unlike the work order path, the ids are read here, when Get
								// runs, rather than when Yes is pressed.
								return _createFromMapOfflineService.CreateRequestFrom(categoryCode, assetInventoryId, getSelectedCommonIds());
							}
					
							@Override
							protected void resultReceived(FetchTaskResult<ArrayList<OfflineObjectKey>> result) {		
								_progress.setVisibility(View.GONE);
								
								if(result.Error != null)
								{
									_feedback.InformUser("There was a problem creating the request. See log for details.");
									_logging.Log("Offline Map", "Create Request", result.Error);
									return;
								}
																
								// The same count comparison as for inspections: fewer keys than
								// listed items gives the partial-success message.
								if(_arrayAdapter.getCount() == result.Value.size())
									_feedback.InformUser("Requests created successfully.");
								else
									_feedback.InformUser("Requests created successfully. Requests could not be created for all assets.");
							}
						}.executeInParallel();
					}
				});

				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				} // End of onClick(DialogInterface dialog, int whichButton)
				});
				alert.show();
			}
		}
	};
	
	/**
	 * Needs offline state and a non-empty selection before it checks the default view. Only the
	 * first item is checked for the common id key. More than one inspection type opens a picker.
	 * Exactly one goes straight to confirmation. Null or zero types do nothing.
	 */
	View.OnClickListener MultiSelectCreateInspection_Clicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!_offlineStateProvider.getIsOffline()){
				_feedback.InformUser("The dashboard is currently online. You must take the dashboard offline to add data.");
    			return;
    		}
			
			if(_arrayAdapter.getCount() > 0){
    			
    			Boolean hasDefaultForm = false;        		
    			try {
    				hasDefaultForm = _defaultFormAndViewValidator.HasDefaultView(50, true);
    			}catch (Exception e){
    				_logging.Log("Map", "Create Inspection", e);
    			}
        		 
        		if (hasDefaultForm == false){
        			_feedback.InformUser("No default form found for inspections.");
        			_logging.Log("Informative", "Map", "Create Inspection", "No Default Form For Inspections.");
                	return;
        		}
    			
				if(_arrayAdapter.getItem(0).FeatureResult.getAttributes().containsKey(_mapServiceDetailLayer.CommonIdFieldName)){

					LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View multiInspectionLayout = inflater.inflate(R.layout.inspection_popup, null);
					final LoadingIndicator loadingIndicator = (LoadingIndicator)multiInspectionLayout.findViewById(R.id.progress);
				
					// The ids are captured before the picker shows, so removals made while the
					// picker is open do not change them.
					final String[] commonIdsToAdd = getSelectedCommonIds();
					
				  	if(_inspectionTypes != null && _inspectionTypes.size() > 1){	
				  		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					  	builder.setView(multiInspectionLayout);
					  	
					  	ListView inspectionListView = (ListView) multiInspectionLayout.findViewById(R.id.inspectiontype_list);
					  	inspectionListView.setAdapter(new ArrayAdapter<InspectionType>(_context, android.R.layout.simple_list_item_1, _inspectionTypes));
					  	
					  	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								loadingIndicator.setVisibility(View.GONE);
							}
						});
					  	
					  	// The popup is created before the item listener is attached, so the
					  	// listener can hand it to CreateInspectionForInspectionType to dismiss.
					  	final AlertDialog multiInspectionPopup = builder.create(); 
					  	
					  	inspectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// For an ArrayAdapter the item id equals the row position, so it
								// indexes _inspectionTypes directly.
								InspectionType type = _inspectionTypes.get((int)id);
								CreateInspectionForInspectionType(type, loadingIndicator, multiInspectionPopup, commonIdsToAdd);
						  	}
					  	});
					  	
					  	multiInspectionPopup.show();
	              	
	              }
					else if(_inspectionTypes != null && _inspectionTypes.size() == 1){	
			  		
				  	InspectionType inspectionType = _inspectionTypes.get(0);
				  	CreateInspectionForInspectionType(inspectionType, loadingIndicator, null, commonIdsToAdd);
				  	
					}
				
				}
			}
		}
	};	
	
	/**
	 * Keeps the stored inspection types whose DetailLayerUrl equals the current layer's Url, made
	 * distinct by Type. The inspection button is shown only when at least one matches. When none
	 * match, _inspectionTypes keeps its earlier value.
	 */
	private void GetInspectionTypes(){
		
		final OfflineMultiSelectFragment me = this;
		ArrayList<InspectionType> inspectionTypes = _offlineInspectionTypeSQLRepository.GetAllFor(inspectionType -> inspectionType.DetailLayerUrl.equals(me._mapServiceDetailLayer.Url));
		if(inspectionTypes.size() > 0){
			_inspectionTypes = Linq.Distinct(inspectionTypes, item -> item.Type);
			_btn_multiCreateInspection.setVisibility(View.VISIBLE);
		}
		else {
			_btn_multiCreateInspection.setVisibility(View.GONE);
		}
	}
	
	View.OnClickListener MultiSelectClose_Clicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the selection and graphics, hides this fragment and resets the menu icon. The
			// count and label are reset here as well as in Clear.
			Clear();
			ToggleMultiSelectFragment();
			_multiSelectButton.setIcon(R.drawable.selection_tool32);
			_countText.setText("0");
			_noneLabel.setVisibility(View.VISIBLE);
			if(_graphicsLayer != null)
				_graphicsLayer.removeAll();
		}
	};
	
	/**
	 * Created when the fragment is constructed and bound to that thread's looper. It runs the
	 * delayed re-show in onListItemClick.
	 */
	Handler handler = new Handler();
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final int graphicID = _arrayAdapter.getItem(position).GraphicID;
		// Flashes the tapped item's graphic: hidden now and shown again 200 ms later through the
		// handler.
		_graphicsLayer.setGraphicVisible(graphicID, false);
		
		handler.postDelayed(() -> _graphicsLayer.setGraphicVisible(graphicID, true), 200);
	}

	/**
	 * Empties the list, ends box-select mode, sets the count to 0 and shows the empty label.
	 */
	public void Clear(){
		_arrayAdapter.clear();
		DisableHighlighting();
		_countText.setText(String.valueOf(_arrayAdapter.getCount()));
		if(_arrayAdapter.getCount() == 0){
			_noneLabel.setVisibility(View.VISIBLE);
		}
		// _graphicsLayer is null until SetNeededItems runs. Once set, every graphic on the layer
		// is removed, not only the selection's.
		if(_graphicsLayer != null)
			_graphicsLayer.removeAll();
	}
}
