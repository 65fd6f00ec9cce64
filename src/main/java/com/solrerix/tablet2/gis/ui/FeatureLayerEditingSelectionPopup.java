/*
 * Shows a dialog with two spinners: one listing map setup services, and one listing that service's
 * feature layers that support creating, deleting or editing. Choosing a service fires
 * onServiceSelected. It either binds a cached layer list, or fetches the feature server over REST,
 * opens an ArcGISFeatureLayer for each of its layers, waits for all of them to report, and then
 * caches and binds the filtered, name-sorted list. OK hands the selected service and layer to
 * onOKClick, and Cancel calls onCancelClick. SetValidSetupServices must be called to fill the
 * service spinner and register the selection handler before the user can pick anything.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.ags.LayerServiceCapabilities;
import com.esri.core.io.UserCredentials;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.IActionTG;
import com.solrerix.core.IFunc;
import com.solrerix.core.IFuncT;
import com.solrerix.core.ISelect;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.FeatureServer;
import com.solrerix.tablet2.gis.FeatureServerLayer;
import com.solrerix.tablet2.gis.MapSetupService;
import com.solrerix.tablet2.gis.providers.FeatureServerProvider;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;

/**
 * Spinner helpers such as getSelectedService, getSelectedFeature and featureTypeSpinner come from
 * StoreMapServiceState.
 */
public class FeatureLayerEditingSelectionPopup extends StoreMapServiceState<MapSetupService, CustomToString<ArcGISFeatureLayer>>{
	/**
	 * Filled by AndroidHelperMethods.RoboInject in the constructor, not from the constructor's
	 * arguments.
	 */
	@Inject
	FeatureServerProvider _featuerServerProvider;
    @Inject
	transient FeedbackService _feedback;
    @Inject
	transient LoggingService _logging;

	/**
	 * Supplies credentials when the feature server's response has a null layer list; if it is not
	 * set, that case ends with nothing shown.
	 */
	public IFunc<UserCredentials> getUserCredentials;
	/**
	 * Keyed by the service's AutoNumber. A service's entry is only added after all of its layers
	 * have reported INITIALIZED or INITIALIZATION_FAILED; entries are only ever added.
	 */
	final ArrayList<KeyValuePair<MapSetupService, ArrayList<CustomToString<ArcGISFeatureLayer>>>> _cachedFeatures = new ArrayList<KeyValuePair<MapSetupService, ArrayList<CustomToString<ArcGISFeatureLayer>>>>();
    /**
     * Receives the selected service and feature layer when OK is pressed with a layer chosen.
     */
    public IActionTG<MapSetupService, ArcGISFeatureLayer> onOKClick = null;
    public IAction onCancelClick = null;

	/**
	 * Gives each layer its name as the text shown in the feature spinner.
	 */
	IFuncT<ArcGISFeatureLayer, String> arcGISFeatureLayerToString = new IFuncT<ArcGISFeatureLayer, String>(){

		@Override
		public String Do(ArcGISFeatureLayer value) {
			return value.getName();
		}
	};

	/**
	 * Runs on each service selection; it ignores its argument and reads the current selection from
	 * the service spinner instead.
	 */
	IActionT<MapSetupService> onServiceSelected = new IActionT<MapSetupService>(){

		@Override
		public void Do(final MapSetupService input) {
			//clear out whats there
			featureTypeSpinner.setAdapter(null);
			// The feature spinner has just been emptied, so a previous service's layers are never
			// shown while the new list loads.
			final MapSetupService selectedMapService = getSelectedService();
			//check in the cached results first.
			for (KeyValuePair<MapSetupService, ArrayList<CustomToString<ArcGISFeatureLayer>>> set : _cachedFeatures) {
				// Services are matched by AutoNumber, so a cached list is reused even when a
				// different MapSetupService object describes the same service.
				if (set.Key.AutoNumber == selectedMapService.AutoNumber) {
					//found in cached results so just bind to the adapter using them
					ArrayAdapter<CustomToString<ArcGISFeatureLayer>> adapter = new ArrayAdapter<CustomToString<ArcGISFeatureLayer>>(_context, android.R.layout.simple_list_item_1, set.Value);
					featureTypeSpinner.setAdapter(adapter);
					return;
				}
			}

			// The fetch runs through AddRestTask. Its callback sees either Error set, or a
			// RESTCallResult whose isSuccess chooses between the message path and the layer path.
			AddRestTask(() -> _featuerServerProvider.GetFeatureServer(selectedMapService.UrlForFeatureServiceForEditing),
					new IActionT<FetchTaskResult<RESTCallResult<FeatureServer>>>(){

				@Override
				public void Do(FetchTaskResult<RESTCallResult<FeatureServer>> input) {
					if (input.Error !=null) {
						_feedback.InformUser("A problem occurred while getting editable features. see log for details");
						_logging.Log("Map", "Feature editing", input.Error);
		            }
		            else if (!input.Value.isSuccess()) {

		                // The server's own description is shown only when it is present and
		                // non-empty; otherwise a generic message is shown.
		                if (input.Value.CustomError != null && input.Value.CustomError.Description != null && !input.Value.CustomError.Description.isEmpty() ) {
		                    _feedback.InformUser(input.Value.CustomError.Description);
		                }
		                else {
		                    _feedback.InformUser("A problem occurred while getting editable features.");
		                }
		            }
		            else {
		                final ArrayList<FeatureServerLayer> layers = input.Value.Content.layers;
						// Only null goes down the credential path; an empty list is handled in the
						// else branch.
						if (layers == null) {
							//may have to authenticate
							if (getUserCredentials != null) {
				                UserCredentials credentials = getUserCredentials.Do();
				                // The service URL is first opened as a dynamic map service layer
				                // with credentials, so its sublayer ids can be read once it
				                // initializes.
				                ArcGISDynamicMapServiceLayer layer = new ArcGISDynamicMapServiceLayer(selectedMapService.UrlForFeatureServiceForEditing, null, credentials);
				                final IAction asyncAction = GetAsyncLoading();

				                layer.setOnStatusChangedListener(new OnStatusChangedListener(){

				                    @Override
				                    public void onStatusChanged(Object sender, STATUS status) {
				                        if (status == STATUS.INITIALIZED) {
				                            //use the service this load was started for and re-get the credentials
				                            final MapSetupService currentSelectedService = selectedMapService;
				                            // Credentials are fetched again at initialization time
				                            // and passed to every feature layer created below.
				                            final UserCredentials credentials = getUserCredentials.Do();
				                            final ArrayList<ArcGISFeatureLayer> features = new ArrayList<ArcGISFeatureLayer>();
				                            ArcGISDynamicMapServiceLayer layer = (ArcGISDynamicMapServiceLayer)sender;
			                                // A one-element array lets the anonymous listeners
			                                // share and decrement one counter, since captured
			                                // locals must stay effectively final.
			                                final int[] remainingLayersToCheck = new int[1];
			                                remainingLayersToCheck[0] = layer.getLayers().length;
			                                for (final ArcGISLayerInfo l : layer.getLayers()) {
				                                // Each feature layer's URL is the service URL plus
				                                // "/" and the sublayer id; for example, id 3 gives
				                                // ".../3".
				                                ArcGISFeatureLayer f = new ArcGISFeatureLayer(currentSelectedService.UrlForFeatureServiceForEditing + "/" + l.getId(), ArcGISFeatureLayer.MODE.ONDEMAND, credentials);
				                                f.setOnStatusChangedListener(new OnStatusChangedListener(){

				                                    @Override
				                                    public void onStatusChanged(Object sender, STATUS status) {
				                                        ArcGISFeatureLayer feature = (ArcGISFeatureLayer)sender;
				                                        // Failure counts down as well as success, so a
				                                        // broken layer cannot stop the list from completing.
				                                        // Example: with three layers, where one fails and
				                                        // one lacks all three capabilities, the list holds
				                                        // one layer when the count reaches zero.
				                                        if (status == STATUS.INITIALIZED || status == STATUS.INITIALIZATION_FAILED) {
				                                        	remainingLayersToCheck[0]--;
				                                            LayerServiceCapabilities capabilities = status == STATUS.INITIALIZED ? feature.getCapabilities() : null;

				                                            if (capabilities == null) {
				                                                // a layer that failed to initialize is left out
				                                            }
				                                            else if (capabilities.isCreateSupported()) {
				                                               features.add(feature);
				                                            }
				                                            else if (capabilities.isDeleteSupported()) {
					                                               features.add(feature);
				                                            }
				                                            else if (capabilities.isEditingSupported()) {
					                                               features.add(feature);
				                                            }
				                                            // Only the last listener to report sorts, caches and
				                                            // binds, so this runs after every layer has
				                                            // reported.
				                                            if (remainingLayersToCheck[0] == 0) {
				                                                Linq.<ArcGISFeatureLayer, String>Sort(features, new ISelect<ArcGISFeatureLayer, String>()
												                	{
												                		@Override
												                        public String Select(ArcGISFeatureLayer item)
												                        {
												                            return item.getName();
												                        }
												                	});

				                                                KeyValuePair<MapSetupService, ArrayList<CustomToString<ArcGISFeatureLayer>>>
																pair = new KeyValuePair<MapSetupService, ArrayList<CustomToString<ArcGISFeatureLayer>>>(currentSelectedService,
															    CustomToString.<ArcGISFeatureLayer>CreateFromArrayList(features, arcGISFeatureLayerToString));
				                    							_cachedFeatures.add(pair);
				                                                // Binds only if the user still has the same service
				                                                // selected; a result for a service the user has
				                                                // moved away from is cached but not shown.
				                                                if (getSelectedService().AutoNumber == currentSelectedService.AutoNumber) {
				                                                    ArrayAdapter<CustomToString<ArcGISFeatureLayer>> adapter = new ArrayAdapter<CustomToString<ArcGISFeatureLayer>>(_context, android.R.layout.simple_list_item_1, pair.Value);
				                                                    featureTypeSpinner.setAdapter(adapter);
				                                                }
				                                                // Ends the loading state obtained from
				                                                // GetAsyncLoading once the list is ready.
				                                                asyncAction.Do();
				                                            }
				                                        }
				                                    }});

			                                }


				                        }
				                        else if (status == STATUS.INITIALIZATION_FAILED) {
				                            // If the service layer itself fails, no feature layers
				                            // are tried and nothing is cached, so selecting the
				                            // service again repeats the fetch.
				                            _feedback.InformUser("A problem occurred while getting editable features.");
				                            asyncAction.Do();
				                        }
				                    }});
							}
						}
						else {
             			   //keep the layers that support creating, deleting or editing
			                final IAction asyncAction = GetAsyncLoading();
			                final ArrayList<ArcGISFeatureLayer> features = new ArrayList<ArcGISFeatureLayer>();
			                final int[] remainingLayersToCheck = new int[1];
			                // Same countdown as the credential path, but the layer ids come from
			                // the REST response and the layers open without credentials.
			                remainingLayersToCheck[0] = layers.size();
			                for (FeatureServerLayer l : layers) {
			                    ArcGISFeatureLayer f = new ArcGISFeatureLayer(selectedMapService.UrlForFeatureServiceForEditing + "/" + l.id, ArcGISFeatureLayer.MODE.ONDEMAND);
			                    f.setOnStatusChangedListener(new OnStatusChangedListener(){

			                        @Override
			                        public void onStatusChanged(Object sender, STATUS status) {
			                            ArcGISFeatureLayer feature = (ArcGISFeatureLayer)sender;
			                            if (status == STATUS.INITIALIZED || status == STATUS.INITIALIZATION_FAILED) {
			                            	remainingLayersToCheck[0]--;
			                                LayerServiceCapabilities capabilities = status == STATUS.INITIALIZED ? feature.getCapabilities() : null;

			                                if (capabilities == null) {
			                                    // a layer that failed to initialize is left out
			                                }
			                                else if (capabilities.isCreateSupported()) {
			                                   features.add(feature);
			                                }
			                                else if (capabilities.isDeleteSupported()) {
				                                   features.add(feature);
			                                }
			                                else if (capabilities.isEditingSupported()) {
				                                   features.add(feature);
			                                }
			                                if (remainingLayersToCheck[0] == 0) {
			                                    Linq.<ArcGISFeatureLayer, String>Sort(features, new ISelect<ArcGISFeatureLayer, String>()
					                	{
					                		@Override
					                        public String Select(ArcGISFeatureLayer item)
					                        {
					                            return item.getName();
					                        }
					                	});

			                                    KeyValuePair<MapSetupService, ArrayList<CustomToString<ArcGISFeatureLayer>>>
													pair = new KeyValuePair<MapSetupService, ArrayList<CustomToString<ArcGISFeatureLayer>>>(selectedMapService,
												    CustomToString.<ArcGISFeatureLayer>CreateFromArrayList(features, arcGISFeatureLayerToString));
	                    					_cachedFeatures.add(pair);
			                                    if (getSelectedService().AutoNumber == selectedMapService.AutoNumber) {
			                                        ArrayAdapter<CustomToString<ArcGISFeatureLayer>> adapter = new ArrayAdapter<CustomToString<ArcGISFeatureLayer>>(_context, android.R.layout.simple_list_item_1, pair.Value);
			                                        featureTypeSpinner.setAdapter(adapter);
			                                    }
			                                    asyncAction.Do();
			                                }
			                            }
			                        }});

			                }
			                // With no layers, the loop adds no listeners and the countdown never
			                // reaches zero, so the loading state is ended here instead; nothing is
			                // cached, so a later selection fetches again.
			                if (layers.isEmpty()) {
			                    asyncAction.Do();
			                }
						}

					}
				}
			});
		}

	};

	/**
	 * Built once in the constructor; Show only displays it, so the same dialog and spinners are
	 * reused.
	 */
	private final AlertDialog _createdDialog;
    public FeatureLayerEditingSelectionPopup(Context context) {
		super(context);
		// Fills the @Inject fields before any handler can use them.
		AndroidHelperMethods.RoboInject(this);
		AlertDialog.Builder mapServiceSelectorBuilder = new AlertDialog.Builder(context);
		View layout = LayoutInflater.from(context).inflate(R.layout.map_feature_selector, null);

		Spinner typesSpinner = (Spinner)layout.findViewById(R.id.service_selector_spinner);
        setServiceSpinner(typesSpinner);

        Spinner spinner = (Spinner)layout.findViewById(R.id.feature_selector_spinner);
        setFeatureSpinner(spinner);

        // A null listener here only makes the button appear. Its real handler is attached in
        // onShow below, which stops AlertDialog from dismissing automatically, so the dialog stays
        // open when no layer is selected.
        mapServiceSelectorBuilder.setPositiveButton("OK", null);
        final FeatureLayerEditingSelectionPopup self = this;
        mapServiceSelectorBuilder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (self.onCancelClick !=null) {
					self.onCancelClick.Do();
				}
				// The dialog was created non-cancelable, which only blocks the back key and
				// outside taps; this cancel call still closes it.
				dialogInterface.cancel();
			}
		});

        mapServiceSelectorBuilder.setView(layout);
        _createdDialog = mapServiceSelectorBuilder.create();

		_createdDialog.setOnShowListener(new DialogInterface.OnShowListener() {

		    @Override
		    public void onShow(DialogInterface dialog) {
		        Button b = _createdDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		        b.setOnClickListener(new View.OnClickListener() {

		            @Override
		            public void onClick(View view) {
		            	// Nothing happens when no layer is selected; the dialog stays open until
		            	// one is chosen or Cancel is pressed.
		            	ArcGISFeatureLayer f = self.GetSelectedFeatureLayer();
		            	if (self.GetSelectedFeatureLayer() != null) {

    						if (f !=null && onOKClick!=null) {
    							MapSetupService m = getSelectedService();
    	    					onOKClick.Do(m, f);
    	    				}
    						_createdDialog.dismiss();
		            	}
		            }
		        });
		    }
		});
	    _createdDialog.setCancelable(false);

	}

	/**
	 * Unwraps the spinner's CustomToString wrapper; returns null when nothing is selected.
	 */
	public ArcGISFeatureLayer GetSelectedFeatureLayer() {
		CustomToString<ArcGISFeatureLayer> selectedFeature = getSelectedFeature();
		return selectedFeature == null ? null : selectedFeature.getItem();
	}

	public void Show() {
		_createdDialog.show();
	}

    /**
     * The services are sorted by Name before they are shown, then onServiceSelected is registered
     * to run on each service change.
     */
    public void SetValidSetupServices(ArrayList<MapSetupService> validServices) {
        //sort them
        Linq.<MapSetupService, String>Sort(validServices, new ISelect<MapSetupService, String>()
        	{
        		@Override
                public String Select(MapSetupService item)
                {
                    return  item.Name;
                }
        	});
        ArrayAdapter<MapSetupService> typeAdapter = new ArrayAdapter(_context, android.R.layout.simple_list_item_1, validServices);
    	serviceTypeSpinner.setAdapter(typeAdapter);
    	AddServiceChangeEvent(onServiceSelected);
    }

}
